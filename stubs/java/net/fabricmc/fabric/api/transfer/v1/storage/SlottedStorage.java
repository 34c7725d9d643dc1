/* Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.storage.SlottedStorage: a storage made of numbered slots. */
package net.fabricmc.fabric.api.transfer.v1.storage;

import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;

public interface SlottedStorage<T> extends Storage<T> {
	SingleSlotStorage<T> getSlot(int slot);
}
