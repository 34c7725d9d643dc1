/* Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.item.ItemStorage. */
package net.fabricmc.fabric.api.transfer.v1.item;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.class_1263;
import net.minecraft.class_2350;
import net.minecraft.class_2960;

public final class ItemStorage {
	/** The item storage of a block, seen from a side (null: no particular side). */
	public static final BlockApiLookup<Storage<ItemVariant>, class_2350> SIDED =
			BlockApiLookup.get(new class_2960("fabric", "sided_item_storage"), Storage.asClass(), class_2350.class);

	static {
		// A block entity that is a vanilla inventory, and registers nothing else, is reached through its slots.
		SIDED.registerFallback((world, pos, state, blockEntity, direction) ->
				blockEntity instanceof class_1263 inventory ? InventoryStorage.of(inventory, direction) : null);
	}

	private ItemStorage() {
	}
}
