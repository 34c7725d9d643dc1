/* Stand-in for Tech Reborn's techreborn.blockentity.machine.multiblock.VacuumFreezerBlockEntity: the controller of the vacuum freezer multiblock. */
package techreborn.blockentity.machine.multiblock;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

import techreborn.blockentity.GenericMachineBlockEntity;
import techreborn.init.TRBlockEntities;

public class VacuumFreezerBlockEntity extends GenericMachineBlockEntity {
	public VacuumFreezerBlockEntity(class_2338 pos, class_2680 state) {
		super(TRBlockEntities.VACUUM_FREEZER, pos, state, 0);
	}
}
