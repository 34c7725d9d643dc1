/* Stand-in for RebornCore's reborncore.common.crafting.ingredient.RebornIngredient: a recipe input with a count. */
package reborncore.common.crafting.ingredient;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_1799;
import net.minecraft.class_1856;

public class RebornIngredient implements Predicate<class_1799> {
	private final class_1856 ingredient;
	private final int count;

	public RebornIngredient(class_1856 ingredient, int count) {
		this.ingredient = ingredient;
		this.count = count;
	}

	/** {"item": id} or {"tag": id}, with an optional "count" (default 1). */
	public static RebornIngredient fromJson(JsonObject json) {
		return new RebornIngredient(class_1856.fromJson(json), json.has("count") ? json.get("count").getAsInt() : 1);
	}

	/** The stack is of a matching item and holds at least the count. */
	@Override
	public boolean test(class_1799 stack) {
		return ingredient.method_8093(stack) && stack.method_7947() >= count;
	}

	public int getCount() {
		return count;
	}

	/** The matching stacks, each with the count. */
	public List<class_1799> getPreviewStacks() {
		return Arrays.stream(ingredient.method_8105()).map(stack -> stack.method_46651(count)).toList();
	}
}
