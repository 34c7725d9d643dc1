/* Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext. */
package net.fabricmc.fabric.api.transfer.v1.transaction;

public interface TransactionContext {
	/** Opens a transaction inside this one, which must be the innermost open transaction. */
	Transaction openNested();

	/** 0 for an outer transaction, 1 for a transaction nested in it, and so on. */
	int nestingDepth();

	Transaction getOpenTransaction(int nestingDepth);

	/** Called when this transaction closes, with whether it was committed. */
	void addCloseCallback(CloseCallback closeCallback);

	/** Called once the outer transaction has closed and no transaction is open any more. */
	void addOuterCloseCallback(OuterCloseCallback outerCloseCallback);

	enum Result {
		ABORTED,
		COMMITTED;

		public boolean wasAborted() {
			return this == ABORTED;
		}

		public boolean wasCommitted() {
			return this == COMMITTED;
		}
	}

	@FunctionalInterface
	interface CloseCallback {
		void onClose(TransactionContext transaction, Result result);
	}

	@FunctionalInterface
	interface OuterCloseCallback {
		void afterOuterClose(Result result);
	}
}
