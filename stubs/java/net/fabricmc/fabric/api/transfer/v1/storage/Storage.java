/* Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.storage.Storage: something that holds resources and moves them within transactions. */
package net.fabricmc.fabric.api.transfer.v1.storage;

import java.util.Collections;
import java.util.Iterator;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public interface Storage<T> extends Iterable<StorageView<T>> {
	/** The class of Storage with its type argument, for API lookups. */
	@SuppressWarnings("unchecked")
	static <T> Class<Storage<T>> asClass() {
		return (Class<Storage<T>>) (Object) Storage.class;
	}

	/** A storage that holds nothing and takes nothing in or out. */
	static <T> Storage<T> empty() {
		return new Storage<>() {
			@Override
			public long insert(T resource, long maxAmount, TransactionContext transaction) {
				return 0;
			}

			@Override
			public boolean supportsExtraction() {
				return false;
			}

			@Override
			public long extract(T resource, long maxAmount, TransactionContext transaction) {
				return 0;
			}

			@Override
			public Iterator<StorageView<T>> iterator() {
				return Collections.emptyIterator();
			}
		};
	}

	/** Puts up to maxAmount of a non-blank resource in; returns how much went in. */
	long insert(T resource, long maxAmount, TransactionContext transaction);

	default boolean supportsExtraction() {
		return true;
	}

	/** Takes up to maxAmount of a non-blank resource out; returns how much came out. */
	long extract(T resource, long maxAmount, TransactionContext transaction);

	@Override
	Iterator<StorageView<T>> iterator();
}
