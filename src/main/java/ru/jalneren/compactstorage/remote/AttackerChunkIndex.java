/*
 * Keeps a saved, per-world set of block positions, packed to longs, that setEnabled turns on or
 * off. get fetches the index through the world's method_17983 manager by TYPE and SAVE_ID; fromNbt
 * and method_75 read and write it as the Positions long array. keepsWorldActive and
 * protectsFromDistanceDespawn walk the positions and ask the block entity found at each; positions
 * holding no entity of the expected type are skipped, not removed.
 */
package ru.jalneren.compactstorage.remote;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_1308;
import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_4284;

import ru.jalneren.compactstorage.block.MechanicalAttackerBlockEntity;

public final class AttackerChunkIndex extends class_18 {
	private static final String SAVE_ID = "ozzz_digital_storage_attacker_index";
	/**
	 * Pairs the no-argument constructor for a new index with fromNbt for a saved one.
	 */
	private static final class_18.class_8645<AttackerChunkIndex> TYPE = new class_18.class_8645<>(
			AttackerChunkIndex::new,
			AttackerChunkIndex::fromNbt,
			class_4284.field_45077
	);
	/**
	 * Packed longs from method_10063, unpacked with method_10092, let the set be saved directly as
	 * a long array and compared by value.
	 */
	private final Set<Long> positions = new HashSet<>();

	public static AttackerChunkIndex get(class_3218 world) {
		return world.method_17983().method_17924(TYPE, SAVE_ID);
	}

	private static AttackerChunkIndex fromNbt(class_2487 nbt) {
		AttackerChunkIndex index = new AttackerChunkIndex();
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
	 * method_80 is called only when the set really changed, so enabling an already enabled
	 * position, or disabling an absent one, does nothing.
	 */
	public void setEnabled(class_2338 pos, boolean enabled) {
		boolean changed = enabled
				? this.positions.add(pos.method_10063())
				: this.positions.remove(pos.method_10063());
		if (changed) {
			this.method_80();
		}
	}

	/**
	 * Answers true at the first position whose block entity has the expected type and reports
	 * keepsWorldActive; an empty index, or one with no such entity anywhere, gives false. Each
	 * position costs one block entity lookup.
	 */
	public boolean keepsWorldActive(class_3218 world) {
		for (long packed : this.positions) {
			class_2338 attackerPos = class_2338.method_10092(packed);
			if (world.method_8321(attackerPos) instanceof MechanicalAttackerBlockEntity attacker && attacker.keepsWorldActive()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Same walk, but per mob: true at the first indexed block entity whose
	 * protectsFromDistanceDespawn accepts this mob.
	 */
	public boolean protectsFromDistanceDespawn(class_3218 world, class_1308 mob) {
		for (long packed : this.positions) {
			class_2338 attackerPos = class_2338.method_10092(packed);
			// A cheap box check runs before the block entity is read: the block's cube grown by 7
			// holds the largest attack box (range upgraded: 7.5 from the block centre in front,
			// 2.25 below and 5.25 above the block), so a mob whose box misses it cannot be struck.
			if (!new class_238(attackerPos).method_1014(7.0D).method_994(mob.method_5829())) {
				continue;
			}

			if (world.method_8321(attackerPos) instanceof MechanicalAttackerBlockEntity attacker && attacker.protectsFromDistanceDespawn(mob)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public class_2487 method_75(class_2487 nbt) {
		// Uses the same Positions key that fromNbt reads; the HashSet order of the saved array
		// does not matter.
		nbt.method_10564("Positions", this.positions.stream().mapToLong(Long::longValue).toArray());
		return nbt;
	}
}
