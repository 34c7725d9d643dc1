/* Stand-in for Tech Reborn's techreborn.blockentity.machine.multiblock.FluidReplicatorBlockEntity: the controller of the fluid replicator multiblock. */
package techreborn.blockentity.machine.multiblock;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

import techreborn.blockentity.GenericMachineBlockEntity;
import techreborn.init.TRBlockEntities;

public class FluidReplicatorBlockEntity extends GenericMachineBlockEntity {
	public FluidReplicatorBlockEntity(class_2338 pos, class_2680 state) {
		super(TRBlockEntities.FLUID_REPLICATOR, pos, state, 16_000);
	}
}
