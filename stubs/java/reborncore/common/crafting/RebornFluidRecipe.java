/* Stand-in for RebornCore's reborncore.common.crafting.RebornFluidRecipe: a machine recipe that also uses fluid from the machine's tank. */
package reborncore.common.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import reborncore.common.crafting.ingredient.RebornIngredient;
import reborncore.common.fluid.FluidValue;
import reborncore.common.fluid.container.FluidInstance;
import reborncore.common.util.Tank;

public abstract class RebornFluidRecipe extends RebornRecipe {
	private final FluidInstance fluidInstance;

	public RebornFluidRecipe(RebornRecipeType<?> type, List<RebornIngredient> ingredients, List<class_1799> outputs, int power, int time,
			FluidInstance fluidInstance) {
		super(type, ingredients, outputs, power, time);
		this.fluidInstance = fluidInstance;
	}

	/** The recipe's "tank": {"fluid": id, "amount": millibuckets}. */
	public static FluidInstance readFluid(JsonObject json) {
		JsonObject tank = json.getAsJsonObject("tank");
		class_2960 fluid = new class_2960(tank.get("fluid").getAsString());
		if (!class_7923.field_41173.method_10250(fluid)) {
			throw new JsonParseException("Unknown fluid '" + fluid + "'");
		}
		return new FluidInstance(class_7923.field_41173.method_10223(fluid), FluidValue.fromMillibuckets(tank.get("amount").getAsLong()));
	}

	public FluidInstance getFluidInstance() {
		return fluidInstance;
	}

	/** The tank of the machine that runs the recipe. */
	public abstract Tank getTank(class_2586 blockEntity);

	/** The machine's tank holds at least the recipe's fluid. */
	@Override
	public boolean canCraft(class_2586 blockEntity) {
		Tank tank = getTank(blockEntity);
		return tank != null && !tank.isEmpty() && tank.getFluid() == fluidInstance.getFluid()
				&& tank.getAmount() >= fluidInstance.getAmount().getRawValue();
	}

	/** Takes the recipe's fluid from the machine's tank. */
	@Override
	public boolean onCraft(class_2586 blockEntity) {
		if (!canCraft(blockEntity)) {
			return false;
		}
		getTank(blockEntity).getFluidInstance().subtractAmount(fluidInstance.getAmount());
		blockEntity.method_5431();
		return true;
	}
}
