/* Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.item.InventoryStorage: a vanilla inventory seen as a slotted item storage. */
package net.fabricmc.fabric.api.transfer.v1.item;

import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.storage.SlottedStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.impl.transfer.item.InventoryStorageImpl;
import net.minecraft.class_1263;
import net.minecraft.class_2350;

import org.jetbrains.annotations.Nullable;

public interface InventoryStorage extends SlottedStorage<ItemVariant> {
	/** A storage over the inventory's slots; changes go through setStack and are undone on abort. */
	static InventoryStorage of(class_1263 inventory, @Nullable class_2350 direction) {
		return new InventoryStorageImpl(inventory);
	}

	List<SingleSlotStorage<ItemVariant>> getSlots();

	@Override
	default SingleSlotStorage<ItemVariant> getSlot(int slot) {
		return getSlots().get(slot);
	}
}
