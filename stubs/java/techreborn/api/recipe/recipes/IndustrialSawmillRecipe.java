/* Stand-in for Tech Reborn's techreborn.api.recipe.recipes.IndustrialSawmillRecipe: the industrial sawmill's recipe, which uses fluid from its tank. */
package techreborn.api.recipe.recipes;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2586;
import net.minecraft.class_2960;

import reborncore.common.crafting.RebornFluidRecipe;
import reborncore.common.crafting.RebornRecipeType;
import reborncore.common.crafting.ingredient.RebornIngredient;
import reborncore.common.fluid.container.FluidInstance;
import reborncore.common.util.Tank;

import techreborn.blockentity.machine.multiblock.IndustrialSawmillBlockEntity;

public class IndustrialSawmillRecipe extends RebornFluidRecipe {
	public IndustrialSawmillRecipe(RebornRecipeType<?> type, List<RebornIngredient> ingredients, List<class_1799> outputs, int power, int time,
			FluidInstance fluidInstance) {
		super(type, ingredients, outputs, power, time, fluidInstance);
	}

	public static IndustrialSawmillRecipe read(RebornRecipeType<?> type, class_2960 id, JsonObject json) {
		return new IndustrialSawmillRecipe(type, readIngredients(json), readResults(json), json.get("power").getAsInt(),
				json.get("time").getAsInt(), readFluid(json));
	}

	@Override
	public Tank getTank(class_2586 blockEntity) {
		// Any other block entity gives null in this stub, unlike Tech Reborn, which casts and so
		// throws a ClassCastException.
		return blockEntity instanceof IndustrialSawmillBlockEntity sawmill ? sawmill.getTank() : null;
	}
}
