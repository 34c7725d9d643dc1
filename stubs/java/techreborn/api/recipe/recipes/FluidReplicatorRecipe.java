/* Stand-in for Tech Reborn's techreborn.api.recipe.recipes.FluidReplicatorRecipe: the fluid replicator's recipe, which fills the replicator's tank with its fluid. */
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

import techreborn.blockentity.machine.multiblock.FluidReplicatorBlockEntity;

public class FluidReplicatorRecipe extends RebornFluidRecipe {
	public FluidReplicatorRecipe(RebornRecipeType<?> type, List<RebornIngredient> ingredients, List<class_1799> outputs, int power, int time,
			FluidInstance fluidInstance) {
		super(type, ingredients, outputs, power, time, fluidInstance);
	}

	public static FluidReplicatorRecipe read(RebornRecipeType<?> type, class_2960 id, JsonObject json) {
		return new FluidReplicatorRecipe(type, readIngredients(json), readResults(json), json.get("power").getAsInt(),
				json.get("time").getAsInt(), readFluid(json));
	}

	@Override
	public Tank getTank(class_2586 blockEntity) {
		return blockEntity instanceof FluidReplicatorBlockEntity replicator ? replicator.getTank() : null;
	}

	/** The tank is empty or holds the same fluid, and has room for the recipe's amount. */
	@Override
	public boolean canCraft(class_2586 blockEntity) {
		// This stub never asks isMultiblockValid before crafting, unlike Tech Reborn, whose
		// replicator recipe refuses to craft while the multiblock is not built.
		Tank tank = getTank(blockEntity);
		return tank != null && (tank.isEmpty() || tank.getFluid() == getFluidInstance().getFluid())
				&& tank.getFreeSpace().getRawValue() >= getFluidInstance().getAmount().getRawValue();
	}

	/** Puts the recipe's fluid in the tank. */
	@Override
	public boolean onCraft(class_2586 blockEntity) {
		if (!canCraft(blockEntity)) {
			return false;
		}
		Tank tank = getTank(blockEntity);
		if (tank.isEmpty()) {
			tank.setFluidInstance(new FluidInstance(getFluidInstance().getFluid(), getFluidInstance().getAmount()));
		} else {
			tank.getFluidInstance().addAmount(getFluidInstance().getAmount());
		}
		blockEntity.method_5431();
		return true;
	}
}
