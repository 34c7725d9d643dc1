/* Stand-in for Tech Reborn's techreborn.init.TRBlockEntities: the block entity types of the multiblock controllers. */
package techreborn.init;

import java.util.Set;

import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import techreborn.blockentity.machine.multiblock.DistillationTowerBlockEntity;
import techreborn.blockentity.machine.multiblock.FluidReplicatorBlockEntity;
import techreborn.blockentity.machine.multiblock.FusionControlComputerBlockEntity;
import techreborn.blockentity.machine.multiblock.ImplosionCompressorBlockEntity;
import techreborn.blockentity.machine.multiblock.IndustrialBlastFurnaceBlockEntity;
import techreborn.blockentity.machine.multiblock.IndustrialGrinderBlockEntity;
import techreborn.blockentity.machine.multiblock.IndustrialSawmillBlockEntity;
import techreborn.blockentity.machine.multiblock.VacuumFreezerBlockEntity;

/**
 * Only the multiblock controllers get block entity types here, whereas in Tech Reborn every
 * machine, single-block ones included, has its own type.
 */
public final class TRBlockEntities {
	public static final class_2591<DistillationTowerBlockEntity> DISTILLATION_TOWER =
			register("distillation_tower", DistillationTowerBlockEntity::new, TRContent.DISTILLATION_TOWER);
	public static final class_2591<FluidReplicatorBlockEntity> FLUID_REPLICATOR =
			register("fluid_replicator", FluidReplicatorBlockEntity::new, TRContent.FLUID_REPLICATOR);
	public static final class_2591<FusionControlComputerBlockEntity> FUSION_CONTROL_COMPUTER =
			register("fusion_control_computer", FusionControlComputerBlockEntity::new, TRContent.FUSION_CONTROL_COMPUTER);
	public static final class_2591<ImplosionCompressorBlockEntity> IMPLOSION_COMPRESSOR =
			register("implosion_compressor", ImplosionCompressorBlockEntity::new, TRContent.IMPLOSION_COMPRESSOR);
	public static final class_2591<IndustrialBlastFurnaceBlockEntity> INDUSTRIAL_BLAST_FURNACE =
			register("industrial_blast_furnace", IndustrialBlastFurnaceBlockEntity::new, TRContent.INDUSTRIAL_BLAST_FURNACE);
	public static final class_2591<IndustrialGrinderBlockEntity> INDUSTRIAL_GRINDER =
			register("industrial_grinder", IndustrialGrinderBlockEntity::new, TRContent.INDUSTRIAL_GRINDER);
	public static final class_2591<IndustrialSawmillBlockEntity> INDUSTRIAL_SAWMILL =
			register("industrial_sawmill", IndustrialSawmillBlockEntity::new, TRContent.INDUSTRIAL_SAWMILL);
	public static final class_2591<VacuumFreezerBlockEntity> VACUUM_FREEZER =
			register("vacuum_freezer", VacuumFreezerBlockEntity::new, TRContent.VACUUM_FREEZER);

	private TRBlockEntities() {
	}

	public static void init() {
	}

	private static <T extends class_2586> class_2591<T> register(String id, class_2591.class_5559<T> factory, class_2248 block) {
		return class_2378.method_10230(class_7923.field_41181, new class_2960("techreborn", id), new class_2591<>(factory, Set.of(block), null));
	}
}
