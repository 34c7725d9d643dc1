/* Stand-in for Tech Reborn's techreborn.blockentity.machine.multiblock.DistillationTowerBlockEntity: the controller of the distillation tower multiblock. */
package techreborn.blockentity.machine.multiblock;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

import techreborn.blockentity.GenericMachineBlockEntity;
import techreborn.init.TRBlockEntities;

public class DistillationTowerBlockEntity extends GenericMachineBlockEntity {
	public DistillationTowerBlockEntity(class_2338 pos, class_2680 state) {
		super(TRBlockEntities.DISTILLATION_TOWER, pos, state, 0);
	}
}
