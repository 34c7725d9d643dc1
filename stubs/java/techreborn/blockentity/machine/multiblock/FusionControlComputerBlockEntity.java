/* Stand-in for Tech Reborn's techreborn.blockentity.machine.multiblock.FusionControlComputerBlockEntity: the controller of the fusion reactor multiblock. */
package techreborn.blockentity.machine.multiblock;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

import techreborn.blockentity.GenericMachineBlockEntity;
import techreborn.init.TRBlockEntities;

public class FusionControlComputerBlockEntity extends GenericMachineBlockEntity {
	public FusionControlComputerBlockEntity(class_2338 pos, class_2680 state) {
		super(TRBlockEntities.FUSION_CONTROL_COMPUTER, pos, state, 0);
	}

	@Override
	public long getBaseMaxPower() {
		return 100_000_000;
	}

	@Override
	public long getBaseMaxInput() {
		return 32_768;
	}
}
