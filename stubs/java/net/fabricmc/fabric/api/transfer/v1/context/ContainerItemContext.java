/*
 * Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext:
 * the slot an item sits in, through which an item's storage (a fluid cell...) swaps it for
 * another item.
 */
package net.fabricmc.fabric.api.transfer.v1.context;

import net.fabricmc.fabric.api.lookup.v1.item.ItemApiLookup;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

import org.jetbrains.annotations.Nullable;

public interface ContainerItemContext {
	/** A context for one slot; what does not fit in it is refused. */
	static ContainerItemContext ofSingleSlot(SingleSlotStorage<ItemVariant> slot) {
		return new ContainerItemContext() {
			@Override
			public SingleSlotStorage<ItemVariant> getMainSlot() {
				return slot;
			}

			@Override
			public long insertOverflow(ItemVariant itemVariant, long maxAmount, TransactionContext transaction) {
				return 0;
			}
		};
	}

	SingleSlotStorage<ItemVariant> getMainSlot();

	/** Puts items somewhere other than the main slot; returns how many went. */
	long insertOverflow(ItemVariant itemVariant, long maxAmount, TransactionContext transaction);

	default ItemVariant getItemVariant() {
		return getMainSlot().getResource();
	}

	default long getAmount() {
		return getMainSlot().getAmount();
	}

	/** Into the main slot first, the rest as overflow. */
	default long insert(ItemVariant itemVariant, long maxAmount, TransactionContext transaction) {
		long inserted = getMainSlot().insert(itemVariant, maxAmount, transaction);
		return inserted < maxAmount ? inserted + insertOverflow(itemVariant, maxAmount - inserted, transaction) : inserted;
	}

	default long extract(ItemVariant itemVariant, long maxAmount, TransactionContext transaction) {
		return getMainSlot().extract(itemVariant, maxAmount, transaction);
	}

	/** Replaces up to maxAmount of the current item by the new one, all or nothing; returns how many. */
	default long exchange(ItemVariant newVariant, long maxAmount, TransactionContext transaction) {
		try (Transaction nested = transaction.openNested()) {
			long extracted = extract(getItemVariant(), maxAmount, nested);
			if (extracted > 0 && insert(newVariant, extracted, nested) == extracted) {
				nested.commit();
				return extracted;
			}
		}
		return 0;
	}

	/** The API object the lookup finds for the item in this context, or null. */
	default <A> @Nullable A find(ItemApiLookup<A, ContainerItemContext> lookup) {
		ItemVariant variant = getItemVariant();
		return variant.isBlank() ? null : lookup.find(variant.toStack((int) getAmount()), this);
	}
}
