/* Stand-in for RebornCore's reborncore.common.util.Tank: a named single-fluid tank with a fixed capacity. */
package reborncore.common.util;

import net.minecraft.class_2487;
import net.minecraft.class_3611;

import reborncore.common.fluid.FluidValue;
import reborncore.common.fluid.container.FluidInstance;

public class Tank {
	private final String name;
	private final FluidValue capacity;
	private FluidInstance fluidInstance = new FluidInstance();

	public Tank(String name, FluidValue capacity) {
		this.name = name;
		this.capacity = capacity;
	}

	public FluidInstance getFluidInstance() {
		return fluidInstance;
	}

	public void setFluidInstance(FluidInstance fluidInstance) {
		this.fluidInstance = fluidInstance;
	}

	public class_3611 getFluid() {
		return fluidInstance.getFluid();
	}

	public void setFluid(class_3611 fluid) {
		fluidInstance.setFluid(fluid);
	}

	public FluidValue getFluidAmount() {
		return fluidInstance.getAmount();
	}

	public FluidValue getFreeSpace() {
		return FluidValue.fromRaw(Math.max(0, capacity.getRawValue() - getAmount()));
	}

	public boolean isEmpty() {
		return fluidInstance.isEmpty();
	}

	/** The amount in droplets; an empty tank holds none. */
	public long getAmount() {
		return isEmpty() ? 0 : fluidInstance.getAmount().getRawValue();
	}

	public long getCapacity() {
		return capacity.getRawValue();
	}

	public class_2487 write(class_2487 nbt) {
		nbt.method_10566(name, fluidInstance.write(new class_2487()));
		return nbt;
	}

	public void read(class_2487 nbt) {
		fluidInstance = new FluidInstance();
		if (nbt.method_10573(name, 10)) {
			fluidInstance.read(nbt.method_10562(name));
		}
	}
}
