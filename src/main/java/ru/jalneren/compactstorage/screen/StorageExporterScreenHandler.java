/*
 * Builds the storage exporter's screen handler: a link-card slot, a one-item filter slot and the
 * player's 36 slots. The filter never gives up an item. Clicks on it copy one item of the cursor
 * stack, and shift-clicking an ordinary player stack sets the filter to a one-item copy while
 * leaving the stack where it was. The block position is kept for the screen.
 */
package ru.jalneren.compactstorage.screen;

import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2540;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.block.StorageExporterBlockEntity;
import ru.jalneren.compactstorage.item.ReceiverLinkCardItem;

public final class StorageExporterScreenHandler extends class_1703 {
    private final class_1263 inventory;
    private final class_2338 pos;

    /** Opening path that reads the block position from the packet buffer. */
    public StorageExporterScreenHandler(int syncId, class_1661 playerInventory, class_2540 buf) {
        this(syncId, playerInventory,
                (class_1263) playerInventory.field_7546.method_37908().method_8321(buf.method_10811()));
    }

    /** Overload for opening directly on a known exporter. */
    public StorageExporterScreenHandler(int syncId, class_1661 playerInventory,
            StorageExporterBlockEntity exporter) {
        this(syncId, playerInventory, (class_1263) exporter);
    }

    private StorageExporterScreenHandler(int syncId, class_1661 playerInventory,
            class_1263 inventory) {
        super(CompactStorageMod.STORAGE_EXPORTER_SCREEN_HANDLER, syncId);
        this.inventory = inventory;
        // Any inventory that is not an exporter reports the origin as its position.
        this.pos = inventory instanceof StorageExporterBlockEntity exporter
                ? exporter.method_11016() : class_2338.field_10980;

        // Tells the inventory the player opened it; the close override makes the matching call.
        inventory.method_5435(playerInventory.field_7546);
        // Handler slot 0 accepts only a receiver link card that is bound.
        method_7621(new class_1735(inventory, StorageExporterBlockEntity.LINK_CARD_SLOT, 60, 38) {
            @Override
            public boolean method_7680(class_1799 stack) {
                return stack.method_31574(CompactStorageMod.RECEIVER_LINK_CARD)
                        && ReceiverLinkCardItem.isBound(stack);
            }
        });
        // Handler slot 1 is the filter: taking is refused, it holds at most one item, and the
        // click override writes it directly.
        method_7621(new class_1735(inventory, StorageExporterBlockEntity.FILTER_SLOT, 116, 38) {
            @Override
            public boolean method_7674(class_1657 player) {
                return false;
            }

            @Override
            public int method_7675() {
                return 1;
            }
        });

        // Main inventory 9 to 35, then hotbar 0 to 8, taking handler indices 2 to 37.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                method_7621(new class_1735(playerInventory, column + row * 9 + 9,
                        8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            method_7621(new class_1735(playerInventory, column, 8 + column * 18, 142));
        }
    }

    public class_2338 getBlockPos() {
        return pos;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return inventory.method_5443(player);
    }

    @Override
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        // Every action type on the filter is handled here. An empty cursor or button 1 clears it;
        // otherwise it gets a one-item copy and the cursor keeps its stack. Example: clicking with
        // 16 of an item and button 0 sets the filter to 1 of it and leaves 16 on the cursor.
        if (slotIndex == 1) {
            class_1799 cursor = method_34255();
            inventory.method_5447(StorageExporterBlockEntity.FILTER_SLOT, cursor.method_7960() || button == 1
                    ? class_1799.field_8037 : cursor.method_46651(1));
            // Syncs the direct write, since the normal click logic is skipped.
            method_7623();
            return;
        }
        super.method_7593(slotIndex, button, actionType, player);
    }

    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        if (index < 0 || index >= field_7761.size()) {
            return class_1799.field_8037;
        }
        class_1735 slot = field_7761.get(index);
        if (!slot.method_7681()) {
            return class_1799.field_8037;
        }

        class_1799 stack = slot.method_7677();
        class_1799 result = stack.method_7972();
        // The link card goes back to the player section, filled from its end first; the filter
        // slot never transfers.
        if (index == 0) {
            if (!method_7616(stack, 2, field_7761.size(), true)) {
                return class_1799.field_8037;
            }
        } else if (index == 1) {
            return class_1799.field_8037;
        } else if (stack.method_31574(CompactStorageMod.RECEIVER_LINK_CARD)
                && ReceiverLinkCardItem.isBound(stack)) {
            if (!method_7616(stack, 0, 1, false)) {
                return class_1799.field_8037;
            }
        } else {
            inventory.method_5447(StorageExporterBlockEntity.FILTER_SLOT, stack.method_46651(1));
            return class_1799.field_8037;
        }

        // Clears an emptied source slot, otherwise marks it changed; the copy taken before the
        // move is returned.
        if (stack.method_7960()) {
            slot.method_53512(class_1799.field_8037);
        } else {
            slot.method_7668();
        }
        return result;
    }

    @Override
    public void method_7595(class_1657 player) {
        // Parent close runs first, then the inventory is told the player left, pairing the open
        // call in the constructor.
        super.method_7595(player);
        inventory.method_5432(player);
    }
}
