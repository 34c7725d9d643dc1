/* Stand-in for Tech Reborn's techreborn.blockentity.machine.multiblock.FluidReplicatorBlockEntity: the controller of the fluid replicator multiblock. */
package techreborn.blockentity.machine.multiblock;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;

import reborncore.common.fluid.FluidValue;
import reborncore.common.powerSystem.PowerAcceptorBlockEntity;
import reborncore.common.util.Tank;

import techreborn.init.TRBlockEntities;

public class FluidReplicatorBlockEntity extends PowerAcceptorBlockEntity {
	private final Tank tank = new Tank("Tank", FluidValue.fromMillibuckets(16_000));

	public FluidReplicatorBlockEntity(class_2338 pos, class_2680 state) {
		super(TRBlockEntities.FLUID_REPLICATOR, pos, state);
	}

	@Override
	public long getBaseMaxPower() {
		return 10_000;
	}

	@Override
	public long getBaseMaxInput() {
		return 128;
	}

	public Tank getTank() {
		return tank;
	}

	@Override
	public void method_11014(class_2487 nbt) {
		super.method_11014(nbt);
		tank.read(nbt);
	}

	@Override
	protected void method_11007(class_2487 nbt) {
		super.method_11007(nbt);
		tank.write(nbt);
	}
}
