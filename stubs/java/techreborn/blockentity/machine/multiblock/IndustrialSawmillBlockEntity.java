/* Stand-in for Tech Reborn's techreborn.blockentity.machine.multiblock.IndustrialSawmillBlockEntity: the controller of the industrial sawmill multiblock. */
package techreborn.blockentity.machine.multiblock;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

import techreborn.blockentity.GenericMachineBlockEntity;
import techreborn.init.TRBlockEntities;

public class IndustrialSawmillBlockEntity extends GenericMachineBlockEntity {
	public IndustrialSawmillBlockEntity(class_2338 pos, class_2680 state) {
		super(TRBlockEntities.INDUSTRIAL_SAWMILL, pos, state, 16_000);
	}
}
