/* Stand-in for Fabric API's inventory wrapper internals: one SingleSlotStorage per inventory slot. */
package net.fabricmc.fabric.impl.transfer.item;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.item.InventoryStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraft.class_1263;
import net.minecraft.class_1799;

public final class InventoryStorageImpl implements InventoryStorage {
	private final class_1263 inventory;
	private final List<SingleSlotStorage<ItemVariant>> slots = new ArrayList<>();

	public InventoryStorageImpl(class_1263 inventory) {
		this.inventory = inventory;
		for (int slot = 0; slot < inventory.method_5439(); slot++) {
			slots.add(new SlotWrapper(slot));
		}
	}

	@Override
	public List<SingleSlotStorage<ItemVariant>> getSlots() {
		return slots;
	}

	/** Stacks onto slots holding the resource first, then fills empty slots. */
	@Override
	public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
		long inserted = 0;
		for (boolean toEmpty : new boolean[] {false, true}) {
			for (SingleSlotStorage<ItemVariant> slot : slots) {
				if (inserted >= maxAmount) return inserted;
				if (slot.isResourceBlank() == toEmpty) inserted += slot.insert(resource, maxAmount - inserted, transaction);
			}
		}
		return inserted;
	}

	@Override
	public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
		long extracted = 0;
		for (SingleSlotStorage<ItemVariant> slot : slots) {
			if (extracted >= maxAmount) break;
			extracted += slot.extract(resource, maxAmount - extracted, transaction);
		}
		return extracted;
	}

	@Override
	public Iterator<StorageView<ItemVariant>> iterator() {
		return List.<StorageView<ItemVariant>>copyOf(slots).iterator();
	}

	private final class SlotWrapper extends SnapshotParticipant<class_1799> implements SingleSlotStorage<ItemVariant> {
		private final int slot;

		SlotWrapper(int slot) {
			this.slot = slot;
		}

		private class_1799 stack() {
			return inventory.method_5438(slot);
		}

		@Override
		public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
			class_1799 current = stack();
			// A blank resource or a negative amount gives 0 here, while Fabric API's slot storages
			// throw IllegalArgumentException for either.
			if (resource.isBlank() || maxAmount <= 0) return 0;
			if (!current.method_7960() && !resource.matches(current)) return 0;
			class_1799 incoming = resource.toStack();
			if (!inventory.method_5437(slot, incoming)) return 0;
			int limit = Math.min(inventory.method_5444(), incoming.method_7914());
			int stored = current.method_7960() ? 0 : current.method_7947();
			int inserted = (int) Math.min(maxAmount, Math.max(0, limit - stored));
			if (inserted <= 0) return 0;
			updateSnapshots(transaction);
			inventory.method_5447(slot, resource.toStack(stored + inserted));
			return inserted;
		}

		@Override
		public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
			class_1799 current = stack();
			// A blank resource or a negative amount gives 0 here, where Fabric API throws
			// IllegalArgumentException.
			if (current.method_7960() || maxAmount <= 0 || !resource.matches(current)) return 0;
			int extracted = (int) Math.min(maxAmount, current.method_7947());
			updateSnapshots(transaction);
			int left = current.method_7947() - extracted;
			inventory.method_5447(slot, left == 0 ? class_1799.field_8037 : current.method_46651(left));
			return extracted;
		}

		@Override
		public boolean isResourceBlank() {
			return stack().method_7960();
		}

		@Override
		public ItemVariant getResource() {
			return ItemVariant.of(stack());
		}

		@Override
		public long getAmount() {
			return stack().method_7947();
		}

		@Override
		public long getCapacity() {
			class_1799 current = stack();
			return current.method_7960() ? inventory.method_5444() : Math.min(inventory.method_5444(), current.method_7914());
		}

		@Override
		protected class_1799 createSnapshot() {
			return stack().method_7972();
		}

		@Override
		protected void readSnapshot(class_1799 snapshot) {
			inventory.method_5447(slot, snapshot);
		}

		@Override
		protected void onFinalCommit() {
			inventory.method_5431();
		}
	}
}
