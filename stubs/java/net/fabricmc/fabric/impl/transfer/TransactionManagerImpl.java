/* Stand-in for Fabric API's transaction internals: the open transactions of one thread. */
package net.fabricmc.fabric.impl.transfer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public final class TransactionManagerImpl {
	public static final ThreadLocal<TransactionManagerImpl> MANAGERS = ThreadLocal.withInitial(TransactionManagerImpl::new);

	private final Thread thread = Thread.currentThread();
	private final List<TransactionImpl> stack = new ArrayList<>();
	private final List<TransactionContext.OuterCloseCallback> outerCloseCallbacks = new ArrayList<>();
	private boolean closing;

	public boolean isOpen() {
		return !stack.isEmpty();
	}

	public Transaction openOuter() {
		if (isOpen()) throw new IllegalStateException("An outer transaction is already active on this thread.");
		return open();
	}

	private Transaction open() {
		if (closing) throw new IllegalStateException("Cannot open a transaction while one is closing.");
		TransactionImpl transaction = new TransactionImpl(stack.size());
		stack.add(transaction);
		return transaction;
	}

	private final class TransactionImpl implements Transaction {
		private final int depth;
		private final List<CloseCallback> closeCallbacks = new ArrayList<>();
		private boolean open = true;

		TransactionImpl(int depth) {
			this.depth = depth;
		}

		/** Only the innermost open transaction may be used, and only from its own thread. */
		private void validateCurrent() {
			if (Thread.currentThread() != thread) throw new IllegalStateException("Transaction used on another thread.");
			if (!open) throw new IllegalStateException("Transaction is closed.");
			if (closing) throw new IllegalStateException("Transaction is closing.");
			if (stack.get(stack.size() - 1) != this) throw new IllegalStateException("Transaction is not the innermost open one.");
		}

		@Override
		public Transaction openNested() {
			validateCurrent();
			return open();
		}

		@Override
		public int nestingDepth() {
			return depth;
		}

		@Override
		public Transaction getOpenTransaction(int nestingDepth) {
			if (nestingDepth < 0 || nestingDepth >= stack.size()) throw new IndexOutOfBoundsException("No open transaction at depth " + nestingDepth);
			return stack.get(nestingDepth);
		}

		@Override
		public void addCloseCallback(CloseCallback closeCallback) {
			if (!open) throw new IllegalStateException("Transaction is closed.");
			closeCallbacks.add(closeCallback);
		}

		@Override
		public void addOuterCloseCallback(OuterCloseCallback outerCloseCallback) {
			if (!open) throw new IllegalStateException("Transaction is closed.");
			outerCloseCallbacks.add(outerCloseCallback);
		}

		@Override
		public void abort() {
			close(Result.ABORTED);
		}

		@Override
		public void commit() {
			close(Result.COMMITTED);
		}

		@Override
		public void close() {
			if (open) abort();
		}

		private void close(Result result) {
			validateCurrent();
			closing = true;
			// A close callback that throws ends this loop, so the callbacks registered before it
			// and all outer-close callbacks are skipped, though the transaction is still popped;
			// Fabric API instead runs every close callback, collects their exceptions and rethrows
			// them afterwards.
			try {
				// Latest registration first, so undo runs in reverse order of the changes.
				for (int i = closeCallbacks.size() - 1; i >= 0; i--) {
					closeCallbacks.get(i).onClose(this, result);
				}
			} finally {
				closing = false;
				open = false;
				stack.remove(stack.size() - 1);
			}
			if (depth == 0) {
				List<OuterCloseCallback> callbacks = new ArrayList<>(outerCloseCallbacks);
				outerCloseCallbacks.clear();
				for (OuterCloseCallback callback : callbacks) {
					callback.afterOuterClose(result);
				}
			}
		}
	}
}
