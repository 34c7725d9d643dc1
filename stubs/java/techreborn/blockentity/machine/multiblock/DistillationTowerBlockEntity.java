/* Stand-in for Tech Reborn's techreborn.blockentity.machine.multiblock.DistillationTowerBlockEntity: the controller of the distillation tower multiblock. */
package techreborn.blockentity.machine.multiblock;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

import reborncore.common.powerSystem.PowerAcceptorBlockEntity;

import techreborn.init.TRBlockEntities;

public class DistillationTowerBlockEntity extends PowerAcceptorBlockEntity {
	public DistillationTowerBlockEntity(class_2338 pos, class_2680 state) {
		super(TRBlockEntities.DISTILLATION_TOWER, pos, state);
	}

	@Override
	public long getBaseMaxPower() {
		return 10_000;
	}

	@Override
	public long getBaseMaxInput() {
		return 128;
	}
}
