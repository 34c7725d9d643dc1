/* Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.storage.StorageView: one resource stored in a Storage. */
package net.fabricmc.fabric.api.transfer.v1.storage;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public interface StorageView<T> {
	/** Takes up to maxAmount of the resource out of this view; returns how much was taken. */
	long extract(T resource, long maxAmount, TransactionContext transaction);

	boolean isResourceBlank();

	T getResource();

	long getAmount();

	long getCapacity();
}
