/* Stand-in for RebornCore's reborncore.common.fluid.container.FluidInstance: a fluid with an amount, as a tank holds it. */
package reborncore.common.fluid.container;

import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3611;
import net.minecraft.class_3612;
import net.minecraft.class_7923;

import reborncore.common.fluid.FluidValue;

public class FluidInstance {
	private class_3611 fluid;
	private FluidValue amount;

	public FluidInstance(class_3611 fluid, FluidValue amount) {
		this.fluid = fluid;
		this.amount = amount;
	}

	public FluidInstance() {
		this(class_3612.field_15906, FluidValue.EMPTY);
	}

	public class_3611 getFluid() {
		return fluid;
	}

	public FluidValue getAmount() {
		return amount;
	}

	public FluidInstance setFluid(class_3611 fluid) {
		this.fluid = fluid;
		return this;
	}

	public FluidInstance addAmount(FluidValue added) {
		this.amount = amount.add(added);
		return this;
	}

	/** The amount never goes below zero. */
	public FluidInstance subtractAmount(FluidValue removed) {
		this.amount = FluidValue.fromRaw(Math.max(0, amount.getRawValue() - removed.getRawValue()));
		return this;
	}

	public boolean isEmpty() {
		return fluid == class_3612.field_15906 || amount.isEmpty();
	}

	public class_2487 write(class_2487 nbt) {
		nbt.method_10582("FluidName", class_7923.field_41173.method_10221(fluid).toString());
		nbt.method_10544("Amount", amount.getRawValue());
		return nbt;
	}

	public void read(class_2487 nbt) {
		class_2960 id = class_2960.method_12829(nbt.method_10558("FluidName"));
		fluid = id == null ? class_3612.field_15906 : class_7923.field_41173.method_10223(id);
		amount = FluidValue.fromRaw(nbt.method_10537("Amount"));
	}
}
