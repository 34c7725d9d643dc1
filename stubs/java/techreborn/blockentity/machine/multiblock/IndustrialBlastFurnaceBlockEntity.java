/* Stand-in for Tech Reborn's techreborn.blockentity.machine.multiblock.IndustrialBlastFurnaceBlockEntity: the controller of the industrial blast furnace multiblock. */
package techreborn.blockentity.machine.multiblock;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

import reborncore.common.powerSystem.PowerAcceptorBlockEntity;

import techreborn.init.TRBlockEntities;

public class IndustrialBlastFurnaceBlockEntity extends PowerAcceptorBlockEntity {
	public IndustrialBlastFurnaceBlockEntity(class_2338 pos, class_2680 state) {
		super(TRBlockEntities.INDUSTRIAL_BLAST_FURNACE, pos, state);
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
