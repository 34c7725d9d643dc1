/* Stand-in for Tech Reborn's techreborn.blockentity.machine.multiblock.ImplosionCompressorBlockEntity: the controller of the implosion compressor multiblock. */
package techreborn.blockentity.machine.multiblock;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

import reborncore.common.powerSystem.PowerAcceptorBlockEntity;

import techreborn.init.TRBlockEntities;

public class ImplosionCompressorBlockEntity extends PowerAcceptorBlockEntity {
	public ImplosionCompressorBlockEntity(class_2338 pos, class_2680 state) {
		super(TRBlockEntities.IMPLOSION_COMPRESSOR, pos, state);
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
