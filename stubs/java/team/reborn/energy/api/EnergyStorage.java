/* Stand-in for Team Reborn Energy's team.reborn.energy.api.EnergyStorage: a block or item energy store with transactional insert and extract, found through the SIDED lookup. */
package team.reborn.energy.api;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.class_2350;
import net.minecraft.class_2960;

public interface EnergyStorage {
	BlockApiLookup<EnergyStorage, class_2350> SIDED =
			BlockApiLookup.get(new class_2960("team_reborn_energy", "sided_energy"), EnergyStorage.class, class_2350.class);

	default boolean supportsInsertion() {
		return true;
	}

	long insert(long maxAmount, TransactionContext transaction);

	default boolean supportsExtraction() {
		return true;
	}

	long extract(long maxAmount, TransactionContext transaction);

	long getAmount();

	long getCapacity();
}
