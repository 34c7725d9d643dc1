/* Stand-in for Tech Reborn's techreborn.blockentity.GenericMachineBlockEntity: the base of the multiblock controllers, a machine of 10,000 energy taking 128 a tick, with a tank where the machine has one. */
package techreborn.blockentity;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2591;
import net.minecraft.class_2680;

import org.jetbrains.annotations.Nullable;

import reborncore.common.fluid.FluidValue;
import reborncore.common.powerSystem.PowerAcceptorBlockEntity;
import reborncore.common.util.Tank;

public abstract class GenericMachineBlockEntity extends PowerAcceptorBlockEntity {
	@Nullable
	private final Tank tank;

	/** A tank of 0 millibuckets means the machine has none. */
	protected GenericMachineBlockEntity(class_2591<?> type, class_2338 pos, class_2680 state, int tankMillibuckets) {
		super(type, pos, state);
		this.tank = tankMillibuckets > 0 ? new Tank("Tank", FluidValue.fromMillibuckets(tankMillibuckets)) : null;
	}

	@Override
	public long getBaseMaxPower() {
		return 10_000;
	}

	@Override
	public long getBaseMaxInput() {
		return 128;
	}

	@Nullable
	public Tank getTank() {
		return tank;
	}

	@Override
	public void method_11014(class_2487 nbt) {
		super.method_11014(nbt);
		if (tank != null) tank.read(nbt);
	}

	@Override
	protected void method_11007(class_2487 nbt) {
		super.method_11007(nbt);
		if (tank != null) tank.write(nbt);
	}
}
