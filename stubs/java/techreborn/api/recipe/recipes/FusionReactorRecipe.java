/* Stand-in for Tech Reborn's techreborn.api.recipe.recipes.FusionReactorRecipe: a fusion recipe, which needs start energy before its first tick. */
package techreborn.api.recipe.recipes;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2960;

import reborncore.common.crafting.RebornRecipe;
import reborncore.common.crafting.RebornRecipeType;
import reborncore.common.crafting.ingredient.RebornIngredient;

public class FusionReactorRecipe extends RebornRecipe {
	private final long startEnergy;

	public FusionReactorRecipe(RebornRecipeType<?> type, List<RebornIngredient> ingredients, List<class_1799> outputs, int power, int time,
			long startEnergy) {
		super(type, ingredients, outputs, power, time);
		this.startEnergy = startEnergy;
	}

	/** A plain recipe file plus "start_energy". */
	public static FusionReactorRecipe read(RebornRecipeType<?> type, class_2960 id, JsonObject json) {
		return new FusionReactorRecipe(type, readIngredients(json), readResults(json), json.get("power").getAsInt(),
				json.get("time").getAsInt(), json.get("start_energy").getAsLong());
	}

	public long getStartEnergy() {
		return startEnergy;
	}
}
