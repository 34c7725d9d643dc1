/* Stand-in for Tech Reborn's techreborn.blockentity.machine.multiblock.IndustrialGrinderBlockEntity: the controller of the industrial grinder multiblock. */
package techreborn.blockentity.machine.multiblock;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

import techreborn.blockentity.GenericMachineBlockEntity;
import techreborn.init.TRBlockEntities;

public class IndustrialGrinderBlockEntity extends GenericMachineBlockEntity {
	public IndustrialGrinderBlockEntity(class_2338 pos, class_2680 state) {
		super(TRBlockEntities.INDUSTRIAL_GRINDER, pos, state, 16_000);
	}
}
