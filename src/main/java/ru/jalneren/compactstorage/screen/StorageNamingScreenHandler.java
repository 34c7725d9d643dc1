/*
 * Slotless screen handler that only carries a block position for the naming screen; the client
 * path reads that position from the buffer. Transfers do nothing, and use is never refused.
 */
package ru.jalneren.compactstorage.screen;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2540;

import ru.jalneren.compactstorage.CompactStorageMod;

public final class StorageNamingScreenHandler extends class_1703 {
    private final class_2338 pos;

    public StorageNamingScreenHandler(int syncId, class_1661 inventory, class_2540 buf) {
        this(syncId, buf.method_10811());
    }

    public StorageNamingScreenHandler(int syncId, class_2338 pos) {
        super(CompactStorageMod.STORAGE_NAMING_SCREEN_HANDLER, syncId);
        // Stores the immutable form, so a mutable position passed in cannot change the stored
        // value later.
        this.pos = pos.method_10062();
    }

    public class_2338 getBlockPos() {
        return pos;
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
