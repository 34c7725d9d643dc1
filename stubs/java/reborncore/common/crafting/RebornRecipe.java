/* Stand-in for RebornCore's reborncore.common.crafting.RebornRecipe: a machine recipe with counted inputs, outputs, power per tick and time. */
package reborncore.common.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_1865;
import net.minecraft.class_1869;
import net.minecraft.class_1937;
import net.minecraft.class_1860;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3956;
import net.minecraft.class_5455;

import org.jetbrains.annotations.Nullable;

import reborncore.common.crafting.ingredient.RebornIngredient;

public class RebornRecipe implements class_1860<class_1263> {
	private final RebornRecipeType<?> type;
	private final List<RebornIngredient> ingredients;
	private final List<class_1799> outputs;
	private final int power;
	private final int time;

	public RebornRecipe(RebornRecipeType<?> type, List<RebornIngredient> ingredients, List<class_1799> outputs, int power, int time) {
		this.type = type;
		this.ingredients = List.copyOf(ingredients);
		this.outputs = List.copyOf(outputs);
		this.power = power;
		this.time = time;
	}

	/** {"ingredients": [...], "results": [{"item": id, "count": n, "nbt": snbt}], "power": n, "time": n}. */
	public static RebornRecipe read(RebornRecipeType<?> type, class_2960 id, JsonObject json) {
		return new RebornRecipe(type, readIngredients(json), readResults(json), json.get("power").getAsInt(), json.get("time").getAsInt());
	}

	public static List<RebornIngredient> readIngredients(JsonObject json) {
		List<RebornIngredient> ingredients = new ArrayList<>();
		for (JsonElement element : json.getAsJsonArray("ingredients")) {
			ingredients.add(RebornIngredient.fromJson(element.getAsJsonObject()));
		}
		return ingredients;
	}

	public static List<class_1799> readResults(JsonObject json) {
		List<class_1799> results = new ArrayList<>();
		if (json.has("results")) {
			for (JsonElement element : json.getAsJsonArray("results")) {
				results.add(class_1869.readResult(element));
			}
		}
		return results;
	}

	public RebornRecipeType<?> getRebornRecipeType() {
		return type;
	}

	public List<RebornIngredient> getRebornIngredients() {
		return ingredients;
	}

	public List<class_1799> getOutputs(@Nullable class_5455 registryManager) {
		return outputs;
	}

	public int getPower() {
		return power;
	}

	public int getTime() {
		return time;
	}

	/** Whether the machine can run the recipe now; plain recipes need nothing of it. */
	public boolean canCraft(class_2586 blockEntity) {
		return true;
	}

	/** Called when the machine finishes the recipe; false when it cannot. */
	public boolean onCraft(class_2586 blockEntity) {
		return true;
	}

	/** Every input is met by one slot of the inventory. */
	@Override
	public boolean method_8115(class_1263 inventory, class_1937 world) {
		for (RebornIngredient ingredient : ingredients) {
			boolean found = false;
			for (int slot = 0; slot < inventory.method_5439() && !found; slot++) {
				found = ingredient.test(inventory.method_5438(slot));
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	@Override
	public class_1799 method_8116(class_1263 inventory, class_5455 registryManager) {
		return method_8110(registryManager);
	}

	/** Machine recipes do not fit a crafting grid. */
	@Override
	public boolean method_8113(int width, int height) {
		return false;
	}

	@Override
	public class_1799 method_8110(class_5455 registryManager) {
		return outputs.isEmpty() ? class_1799.field_8037 : outputs.get(0).method_7972();
	}

	@Override
	public class_1865<?> method_8119() {
		return type;
	}

	@Override
	public class_3956<?> method_17716() {
		return type;
	}
}
