/* Stand-in for Tech Reborn's main class techreborn.TechReborn: registers Tech Reborn's content at boot. */
package techreborn;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;

import reborncore.common.powerSystem.PowerAcceptorBlockEntity;
import team.reborn.energy.api.EnergyStorage;

import net.minecraft.class_2591;

import techreborn.init.ModFluids;
import techreborn.init.ModRecipes;
import techreborn.init.TRBlockEntities;
import techreborn.init.TRContent;
import techreborn.items.DynamicCellItem;

public class TechReborn implements ModInitializer {
	@Override
	public void onInitialize() {
		ModFluids.init();
		TRContent.init();
		TRBlockEntities.init();
		ModRecipes.init();
		FluidStorage.ITEM.registerForItems((stack, context) -> new DynamicCellItem.CellStorage(context), TRContent.CELL);
		// Cables fill the machines' energy buffers from any side.
		registerEnergy(TRBlockEntities.DISTILLATION_TOWER);
		registerEnergy(TRBlockEntities.FLUID_REPLICATOR);
		registerEnergy(TRBlockEntities.FUSION_CONTROL_COMPUTER);
		registerEnergy(TRBlockEntities.IMPLOSION_COMPRESSOR);
		registerEnergy(TRBlockEntities.INDUSTRIAL_BLAST_FURNACE);
		registerEnergy(TRBlockEntities.INDUSTRIAL_GRINDER);
		registerEnergy(TRBlockEntities.INDUSTRIAL_SAWMILL);
		registerEnergy(TRBlockEntities.VACUUM_FREEZER);
	}

	private static <T extends PowerAcceptorBlockEntity> void registerEnergy(class_2591<T> type) {
		EnergyStorage.SIDED.registerForBlockEntity((machine, side) -> machine.getEnergyStorage(), type);
	}
}
