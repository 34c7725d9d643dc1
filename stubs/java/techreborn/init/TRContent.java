/* Stand-in for Tech Reborn's techreborn.init.TRContent: the items and blocks that Tech Reborn registers. */
package techreborn.init;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_4970;
import net.minecraft.class_7923;

import techreborn.blockentity.machine.multiblock.DistillationTowerBlockEntity;
import techreborn.blockentity.machine.multiblock.FluidReplicatorBlockEntity;
import techreborn.blockentity.machine.multiblock.FusionControlComputerBlockEntity;
import techreborn.blockentity.machine.multiblock.ImplosionCompressorBlockEntity;
import techreborn.blockentity.machine.multiblock.IndustrialBlastFurnaceBlockEntity;
import techreborn.blockentity.machine.multiblock.IndustrialGrinderBlockEntity;
import techreborn.blockentity.machine.multiblock.IndustrialSawmillBlockEntity;
import techreborn.blockentity.machine.multiblock.VacuumFreezerBlockEntity;
import techreborn.blocks.GenericMachineBlock;
import techreborn.items.DynamicCellItem;
import techreborn.items.UpgradeItem;
import techreborn.items.tool.industrial.NanosaberItem;

public final class TRContent {
	public static final DynamicCellItem CELL = registerItem("cell", new DynamicCellItem());
	public static final class_1792 SCRAP = registerItem("scrap", new class_1792(new class_1792.class_1793()));
	public static final NanosaberItem NANOSABER = registerItem("nanosaber", new NanosaberItem());
	/** A multiblock counts as built when one of these sits under its controller. */
	public static final class_2248 BASIC_MACHINE_CASING = registerBlock("basic_machine_casing", new class_2248(class_4970.class_2251.method_9637()));

	public static final class_2248 DISTILLATION_TOWER = registerMachine("distillation_tower", DistillationTowerBlockEntity::new);
	public static final class_2248 FLUID_REPLICATOR = registerMachine("fluid_replicator", FluidReplicatorBlockEntity::new);
	public static final class_2248 FUSION_CONTROL_COMPUTER = registerMachine("fusion_control_computer", FusionControlComputerBlockEntity::new);
	public static final class_2248 IMPLOSION_COMPRESSOR = registerMachine("implosion_compressor", ImplosionCompressorBlockEntity::new);
	public static final class_2248 INDUSTRIAL_BLAST_FURNACE = registerMachine("industrial_blast_furnace", IndustrialBlastFurnaceBlockEntity::new);
	public static final class_2248 INDUSTRIAL_GRINDER = registerMachine("industrial_grinder", IndustrialGrinderBlockEntity::new);
	public static final class_2248 INDUSTRIAL_SAWMILL = registerMachine("industrial_sawmill", IndustrialSawmillBlockEntity::new);
	public static final class_2248 VACUUM_FREEZER = registerMachine("vacuum_freezer", VacuumFreezerBlockEntity::new);

	/** Machines, blocks and materials that only appear here as items, e.g. as inputs of recipes. */
	static {
		// These are plain items with no block, so they cannot be placed, unlike in Tech Reborn,
		// where the machines, the interdimensional SU and the auto crafting table are placeable
		// blocks.
		for (String id : List.of("assembly_machine", "alloy_smelter", "chemical_reactor", "compressor", "extractor",
				"electric_furnace", "grinder", "industrial_centrifuge", "industrial_electrolyzer", "recycler",
				"auto_crafting_table", "interdimensional_su", "electronic_circuit", "advanced_circuit", "bronze_ingot", "tungstensteel_ingot")) {
			registerItem(id, new class_1792(new class_1792.class_1793()));
		}
	}

	private TRContent() {
	}

	public enum Upgrades {
		/**
		 * Only the overclocker exists here; Tech Reborn's upgrades also include others, such as
		 * the transformer upgrade.
		 */
		OVERCLOCKER;

		public final class_1792 item;

		Upgrades() {
			this.item = registerItem(name().toLowerCase(Locale.ROOT) + "_upgrade", new UpgradeItem(this));
		}
	}

	/** Loads this class, and so registers its content; called when Tech Reborn initialises. */
	public static void init() {
		Upgrades.values();
	}

	private static <T extends class_1792> T registerItem(String id, T item) {
		return class_2378.method_10230(class_7923.field_41178, new class_2960("techreborn", id), item);
	}

	private static class_2248 registerBlock(String id, class_2248 block) {
		class_2378.method_10230(class_7923.field_41175, new class_2960("techreborn", id), block);
		registerItem(id, new class_1747(block, new class_1792.class_1793()));
		return block;
	}

	private static class_2248 registerMachine(String id, class_2591.class_5559<? extends class_2586> blockEntityFactory) {
		return registerBlock(id, new GenericMachineBlock(class_4970.class_2251.method_9637(), blockEntityFactory));
	}
}
