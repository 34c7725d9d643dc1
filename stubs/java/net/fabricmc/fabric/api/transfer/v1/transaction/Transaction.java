/*
 * Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.transaction.Transaction: a
 * per-thread stack of transactions that are committed or aborted innermost first.
 */
package net.fabricmc.fabric.api.transfer.v1.transaction;

import net.fabricmc.fabric.impl.transfer.TransactionManagerImpl;

public interface Transaction extends AutoCloseable, TransactionContext {
	/** Opens a transaction when none is open on this thread. */
	static Transaction openOuter() {
		return TransactionManagerImpl.MANAGERS.get().openOuter();
	}

	/** Closes the transaction and undoes what was done in it. */
	void abort();

	/** Closes the transaction and keeps what was done in it (until an enclosing one aborts). */
	void commit();

	/** Aborts the transaction if it is still open. */
	@Override
	void close();
}
