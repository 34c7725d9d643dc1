/*
 * Backs the workbench screen, with no slots of its own beyond the player's inventory. The client
 * copy is built from a buffer with a null storage, and the server copy is built from the block
 * entity and shares its live property object. When the server copy opens farther than 8 blocks
 * from the block, or from another world, it holds a chunk ticket until method_7595 releases it.
 * The getters decode property indices and join split 16-bit words back into wide values.
 * method_7601 moves a whole slot stack into the storage.
 */
package ru.jalneren.compactstorage.screen;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_2540;
import net.minecraft.class_3218;
import net.minecraft.class_3230;
import net.minecraft.class_3913;
import net.minecraft.class_3919;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;

public final class WorkbenchScreenHandler extends class_1703 {
    /**
     * The constructor adds this ticket and method_7595 removes it, both passing the same type,
     * chunk, level 2 and block position.
     */
    private static final class_3230<class_2338> REMOTE_ACCESS_TICKET =
            class_3230.method_14291("ozzz_digital_storage_workbench_access", class_2382::method_10265);

    /**
     * The constructor adds only player slots: handler indices 0-26 are the main inventory and
     * 27-35 are the hotbar.
     */
    public static final int PLAYER_SLOT_START = 0;

    private final CompactStorageBlockEntity storage;
    private final class_2338 blockPos;
    private final class_3913 properties;
    private final boolean openedWithBlackHole;
    /**
     * ticketWorld and ticketChunk are non-null only while a ticket is held.
     */
    private class_3218 ticketWorld;
    private class_1923 ticketChunk;

    public WorkbenchScreenHandler(int syncId, class_1661 playerInventory, class_2540 buf) {
        // Reads the buffer in a fixed order: position, then the boolean, then the mask.
        this(syncId, playerInventory, null, buf.method_10811(), readOpeningProperties(buf), false);
    }

    /**
     * Only indices 7, 11 and 21 are set here; the getters read every other index from this same
     * object.
     */
    private static class_3913 readOpeningProperties(class_2540 buf) {
        class_3919 properties = new class_3919(CompactStorageBlockEntity.PROPERTY_COUNT);
        properties.method_17391(7, buf.readBoolean() ? 1 : 0);
        // The machine mask is split into low and high 16-bit words.
        int mask = buf.method_10816();
        properties.method_17391(11, mask & 0xFFFF);
        // Example: a mask of 0x00030005 stores 0x0005 at index 11 and 0x0003 at index 21, and
        // getMachineMask joins them again.
        properties.method_17391(21, (mask >>> 16) & 0xFFFF);
        return properties;
    }

    public WorkbenchScreenHandler(int syncId, class_1661 playerInventory, CompactStorageBlockEntity storage) {
        this(syncId, playerInventory, storage, false);
    }

    public WorkbenchScreenHandler(int syncId, class_1661 playerInventory, CompactStorageBlockEntity storage, boolean openedWithBlackHole) {
        // Passes the block entity's own property object, so the getters on the server read its
        // live values.
        this(syncId, playerInventory, storage, storage.method_11016(), storage.getProperties(), openedWithBlackHole);
    }

    private WorkbenchScreenHandler(int syncId, class_1661 playerInventory, CompactStorageBlockEntity storage, class_2338 pos, class_3913 properties) {
        this(syncId, playerInventory, storage, pos, properties, false);
    }

    private WorkbenchScreenHandler(int syncId, class_1661 playerInventory, CompactStorageBlockEntity storage, class_2338 pos, class_3913 properties, boolean openedWithBlackHole) {
        super(CompactStorageMod.WORKBENCH_SCREEN_HANDLER, syncId);
        this.storage = storage;
        this.blockPos = pos;
        this.properties = properties;
        this.openedWithBlackHole = openedWithBlackHole;

        // This branch runs only when a storage is present and its world is a class_3218, so it
        // never runs for the client copy built from a buffer.
        if (storage != null && storage.method_10997() instanceof class_3218 serverWorld) {
            class_1657 player = playerInventory.field_7546;
            // 64 is a squared distance, so a player 9 blocks from the block centre counts as
            // remote (81 > 64) and one 8 blocks away does not.
            boolean remote = player.method_37908() != serverWorld
                    || player.method_5649(pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D) > 64.0D;

            // Keep the storage chunk loaded while it is accessed from afar.
            if (remote) {
                ticketWorld = serverWorld;
                ticketChunk = new class_1923(pos);
                serverWorld.method_14178().method_17297(REMOTE_ACCESS_TICKET, ticketChunk, 2, pos.method_10062());
            }
        }

        // Main inventory indices 9-35 are laid out row by row; for example, row 1, column 2 uses
        // index 2 + 9 + 9 = 20 at x PROCESS_PLAYER_X + 36.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                method_7621(new class_1735(
                        playerInventory,
                        column + row * 9 + 9,
                        StorageGuiLayout.PROCESS_PLAYER_X + column * 18,
                        StorageGuiLayout.PROCESS_PLAYER_Y + row * 18
                ));
            }
        }

        // Hotbar indices 0-8 go in a separate row at PROCESS_HOTBAR_Y.
        for (int column = 0; column < 9; column++) {
            method_7621(new class_1735(playerInventory, column, StorageGuiLayout.PROCESS_PLAYER_X + column * 18, StorageGuiLayout.PROCESS_HOTBAR_Y));
        }

        // Hands over the same property object that the getters read.
        method_17360(properties);
    }

    public CompactStorageBlockEntity getStorage() {
        return storage;
    }

    public boolean isOpenedWithBlackHole() {
        return openedWithBlackHole;
    }

    public class_2338 getBlockPos() {
        return blockPos;
    }

    public long getEnergy() {
        // Joins index 0 with index 20, using the same low/high pairing as the mask; the other wide
        // getters pair 16/22, 17/23, 9/25 and 11/21.
        return CompactStorageBlockEntity.combineWords(properties.method_17390(0), properties.method_17390(20));
    }

    public boolean isPowered() {
        return properties.method_17390(3) != 0;
    }

    public int getSolarGeneration() {
        return properties.method_17390(4);
    }

    public int getEnergyUse() {
        return properties.method_17390(5);
    }

    public long getExternalEnergyInput() {
        return CompactStorageBlockEntity.combineWords(properties.method_17390(16), properties.method_17390(22));
    }

    public long getTotalEnergyUse() {
        return CompactStorageBlockEntity.combineWords(properties.method_17390(17), properties.method_17390(23));
    }

    public boolean isAnyProcessing() {
        return properties.method_17390(18) != 0;
    }

    public boolean hasSolarPanelModule() {
        return properties.method_17390(6) != 0;
    }

    public int getProgress() {
        return properties.method_17390(8);
    }

    public int getNeededTicks() {
        return properties.method_17390(19);
    }

    public int getRemaining() {
        return (int) CompactStorageBlockEntity.combineWords(properties.method_17390(9), properties.method_17390(25));
    }

    public boolean isCrafting() {
        return properties.method_17390(10) != 0;
    }

    public int getMachineMask() {
        return (int) CompactStorageBlockEntity.combineWords(properties.method_17390(11), properties.method_17390(21));
    }

    public int getActiveProcessCode() {
        return properties.method_17390(24);
    }

    @Override
    public boolean method_7597(class_1657 player) {
        // The client copy has a null storage, so it always returns false here.
        if (storage == null || !storage.hasWorkbench()) {
            return false;
        }
        // A player in the same world within 8 blocks needs canAccess; any other player gets in
        // only through canRemoteAccess.
        boolean local = player.method_37908() == storage.method_10997()
                && player.method_5649(blockPos.method_10263() + 0.5D, blockPos.method_10264() + 0.5D, blockPos.method_10260() + 0.5D) <= 64.0D;
        return (local && storage.canAccess(player)) || storage.canRemoteAccess(player);
    }

    @Override
    public class_1799 method_7601(class_1657 player, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= field_7761.size()) {
            return class_1799.field_8037;
        }
        class_1735 slot = field_7761.get(slotIndex);
        if (!slot.method_7681()) {
            return class_1799.field_8037;
        }
        class_1799 stack = slot.method_7677();
        class_1799 original = stack.method_7972();

        // When the screen was opened with a black hole, a pocket black hole stack is never moved.
        if (openedWithBlackHole && stack.method_31574(CompactStorageMod.POCKET_BLACK_HOLE)) {
            return class_1799.field_8037;
        }

        if (storage == null || !storage.isPowered()) {
            return class_1799.field_8037;
        }

        // Example: a stack of 64 with 40 inserted is shrunk to 24, and the slot is marked changed,
        // not cleared.
        long inserted = storage.insert(stack, stack.method_7947());
        if (inserted <= 0) {
            return class_1799.field_8037;
        }
        stack.method_7934((int) inserted);
        if (stack.method_7960()) {
            slot.method_53512(class_1799.field_8037);
        } else {
            slot.method_7668();
        }
        // The copy still holds the full count from before insertion.
        return original;
    }

    @Override
    public void method_7595(class_1657 player) {
        // Releases the ticket, if one was added, and nulls both fields, so a repeat call removes
        // nothing.
        super.method_7595(player);
        if (ticketWorld != null && ticketChunk != null) {
            ticketWorld.method_14178().method_17300(REMOTE_ACCESS_TICKET, ticketChunk, 2, blockPos.method_10062());
            ticketWorld = null;
            ticketChunk = null;
        }
    }
}
