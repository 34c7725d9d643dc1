/*
 * Carries a fixed list of remote storage targets to a screen that has no slots. The client path
 * decodes the list from the buffer; the server path takes a list directly, and both keep an
 * unmodifiable copy. Transfers do nothing, and use is never refused.
 */
package ru.jalneren.compactstorage.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2540;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.remote.RemoteStorageTarget;

public final class RemoteStorageSelectionScreenHandler extends class_1703 {
    private final List<RemoteStorageTarget> targets;

    public RemoteStorageSelectionScreenHandler(int syncId, class_1661 inventory, class_2540 buf) {
        this(syncId, readTargets(buf));
    }

    public RemoteStorageSelectionScreenHandler(int syncId, List<RemoteStorageTarget> targets) {
        super(CompactStorageMod.REMOTE_SELECTION_SCREEN_HANDLER, syncId);
        // List.copyOf rejects null elements, and later changes to the caller's list do not show
        // here.
        this.targets = List.copyOf(targets);
    }

    /**
     * A count comes first. Each entry then holds a dimension id, a block position and a string of
     * at most 32 characters, so the writing side must use the same order.
     */
    private static List<RemoteStorageTarget> readTargets(class_2540 buf) {
        int size = buf.method_10816();
        List<RemoteStorageTarget> targets = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            class_5321<class_1937> dimension = class_5321.method_29179(class_7924.field_41223, buf.method_10810());
            targets.add(new RemoteStorageTarget(
                    dimension,
                    buf.method_10811(),
                    buf.method_10800(32)
            ));
        }
        return targets;
    }

    public List<RemoteStorageTarget> getTargets() {
        return targets;
    }

    /**
     * Matches on dimension and position only, so two entries that differ just in their string
     * count as the same target.
     */
    public boolean contains(RemoteStorageTarget target) {
        return targets.stream().anyMatch(candidate -> candidate.dimension().equals(target.dimension())
                && candidate.pos().equals(target.pos()));
    }

    @Override
    public class_1799 method_7601(class_1657 player, int slot) {
        return class_1799.field_8037;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return true;
    }
}
