/* Stand-in for Tech Reborn's techreborn.blockentity.machine.multiblock.IndustrialBlastFurnaceBlockEntity: the controller of the industrial blast furnace multiblock. */
package techreborn.blockentity.machine.multiblock;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

import techreborn.blockentity.GenericMachineBlockEntity;
import techreborn.init.TRBlockEntities;

public class IndustrialBlastFurnaceBlockEntity extends GenericMachineBlockEntity {
	public IndustrialBlastFurnaceBlockEntity(class_2338 pos, class_2680 state) {
		super(TRBlockEntities.INDUSTRIAL_BLAST_FURNACE, pos, state, 0);
	}
}
