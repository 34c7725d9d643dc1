/*
 * Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant:
 * keeps one snapshot per open transaction depth, restores it on abort, hands it to the enclosing
 * transaction on a nested commit and calls onFinalCommit once the outer transaction commits.
 */
package net.fabricmc.fabric.api.transfer.v1.transaction.base;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public abstract class SnapshotParticipant<T> implements TransactionContext.CloseCallback, TransactionContext.OuterCloseCallback {
	private final List<T> snapshots = new ArrayList<>();

	/** The state now, to be given back to readSnapshot if the change is undone. */
	protected abstract T createSnapshot();

	protected abstract void readSnapshot(T snapshot);

	/** Called once after the outer transaction has committed a change of this participant. */
	protected void onFinalCommit() {
	}

	/** Call before every change made within the transaction. */
	public void updateSnapshots(TransactionContext transaction) {
		int depth = transaction.nestingDepth();
		while (snapshots.size() <= depth) snapshots.add(null);
		if (snapshots.get(depth) == null) {
			T snapshot = createSnapshot();
			if (snapshot == null) throw new IllegalStateException("createSnapshot returned null");
			snapshots.set(depth, snapshot);
			transaction.addCloseCallback(this);
		}
	}

	@Override
	public void onClose(TransactionContext transaction, TransactionContext.Result result) {
		int depth = transaction.nestingDepth();
		T snapshot = snapshots.set(depth, null);
		if (result.wasAborted()) {
			readSnapshot(snapshot);
		} else if (depth > 0) {
			if (snapshots.get(depth - 1) == null) {
				// The enclosing transaction had no snapshot yet: this one is the state before it.
				snapshots.set(depth - 1, snapshot);
				transaction.getOpenTransaction(depth - 1).addCloseCallback(this);
			}
		} else {
			transaction.addOuterCloseCallback(this);
		}
	}

	@Override
	public void afterOuterClose(TransactionContext.Result result) {
		onFinalCommit();
	}
}
