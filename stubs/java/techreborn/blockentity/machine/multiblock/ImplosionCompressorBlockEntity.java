/* Stand-in for Tech Reborn's techreborn.blockentity.machine.multiblock.ImplosionCompressorBlockEntity: the controller of the implosion compressor multiblock. */
package techreborn.blockentity.machine.multiblock;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

import techreborn.blockentity.GenericMachineBlockEntity;
import techreborn.init.TRBlockEntities;

public class ImplosionCompressorBlockEntity extends GenericMachineBlockEntity {
	public ImplosionCompressorBlockEntity(class_2338 pos, class_2680 state) {
		super(TRBlockEntities.IMPLOSION_COMPRESSOR, pos, state, 0);
	}
}
