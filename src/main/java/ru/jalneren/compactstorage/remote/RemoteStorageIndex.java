/*
 * Keeps a saved, per-world set of block positions packed to longs, fetched through the world's
 * method_17983 manager by TYPE and SAVE_ID and stored as the Positions long array by fromNbt and
 * method_75. add and remove call method_80 only when the set changes; getPositions returns a new
 * set of unpacked positions, so editing it leaves the index unchanged.
 */
package ru.jalneren.compactstorage.remote;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_4284;

public final class RemoteStorageIndex extends class_18 {
	private static final String SAVE_ID = "ozzz_digital_storage_remote_index";
	private static final class_18.class_8645<RemoteStorageIndex> TYPE = new class_18.class_8645<>(
			RemoteStorageIndex::new,
			RemoteStorageIndex::fromNbt,
			class_4284.field_45077
	);
	/**
	 * Packed with method_10063 and unpacked with method_10092, so equal positions collapse into
	 * one entry.
	 */
	private final Set<Long> positions = new HashSet<>();

	public static RemoteStorageIndex get(class_3218 world) {
		return world.method_17983().method_17924(TYPE, SAVE_ID);
	}

	private static RemoteStorageIndex fromNbt(class_2487 nbt) {
		RemoteStorageIndex index = new RemoteStorageIndex();
		for (long packed : nbt.method_10565("Positions")) {
			index.positions.add(packed);
		}
		return index;
	}

	public Set<class_2338> getPositions() {
		Set<class_2338> result = new HashSet<>();
		for (long packed : this.positions) {
			result.add(class_2338.method_10092(packed));
		}
		return result;
	}

	/**
	 * A duplicate add leaves the set as it was and skips method_80.
	 */
	public void add(class_2338 pos) {
		if (this.positions.add(pos.method_10063())) {
			this.method_80();
		}
	}

	/**
	 * Removing a position that is not present does nothing.
	 */
	public void remove(class_2338 pos) {
		if (this.positions.remove(pos.method_10063())) {
			this.method_80();
		}
	}

	@Override
	public class_2487 method_75(class_2487 nbt) {
		nbt.method_10564("Positions", this.positions.stream().mapToLong(Long::longValue).toArray());
		return nbt;
	}
}
