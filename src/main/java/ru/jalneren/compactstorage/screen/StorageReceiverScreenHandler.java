/*
 * Builds the storage receiver's screen handler: a link-card slot, an ordinary input slot and the
 * player's 36 slots, with the block position kept for the screen. The client path casts the block
 * entity at the position read from the buffer. Transfers send device items to the player, bound
 * receiver link cards to the card slot, and all other player stacks to the input slot.
 */
package ru.jalneren.compactstorage.screen;

import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2540;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.block.StorageReceiverBlockEntity;
import ru.jalneren.compactstorage.item.ReceiverLinkCardItem;

public final class StorageReceiverScreenHandler extends class_1703 {
    private final class_1263 inventory;
    private final class_2338 pos;

    /** Opening path that reads the block position from the packet buffer. */
    public StorageReceiverScreenHandler(int syncId, class_1661 playerInventory, class_2540 buf) {
        this(syncId, playerInventory,
                (class_1263) playerInventory.field_7546.method_37908().method_8321(buf.method_10811()));
    }

    /** Overload for opening directly on a known receiver. */
    public StorageReceiverScreenHandler(int syncId, class_1661 playerInventory,
            StorageReceiverBlockEntity receiver) {
        this(syncId, playerInventory, (class_1263) receiver);
    }

    private StorageReceiverScreenHandler(int syncId, class_1661 playerInventory,
            class_1263 inventory) {
        super(CompactStorageMod.STORAGE_RECEIVER_SCREEN_HANDLER, syncId);
        this.inventory = inventory;
        // Any inventory that is not a receiver reports the origin as its position.
        this.pos = inventory instanceof StorageReceiverBlockEntity receiver
                ? receiver.method_11016() : class_2338.field_10980;

        // The open call here is paired with the close call in the close override.
        inventory.method_5435(playerInventory.field_7546);
        // Handler slot 0 takes only a bound receiver link card; the input slot at handler index 1
        // has no restriction.
        method_7621(new class_1735(inventory, StorageReceiverBlockEntity.LINK_CARD_SLOT, 60, 38) {
            @Override
            public boolean method_7680(class_1799 stack) {
                return stack.method_31574(CompactStorageMod.RECEIVER_LINK_CARD)
                        && ReceiverLinkCardItem.isBound(stack);
            }
        });
        method_7621(new class_1735(inventory, StorageReceiverBlockEntity.INPUT_SLOT, 116, 38));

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
    public class_1799 method_7601(class_1657 player, int index) {
        // An empty return means nothing moved; otherwise the copy taken before the move is
        // returned.
        class_1799 result = class_1799.field_8037;
        class_1735 slot = field_7761.get(index);
        if (!slot.method_7681()) {
            return result;
        }

        class_1799 stack = slot.method_7677();
        result = stack.method_7972();
        // Both device slots move to the player section, which is filled from its end first.
        if (index < 2) {
            if (!method_7616(stack, 2, field_7761.size(), true)) {
                return class_1799.field_8037;
            }
        } else if (stack.method_31574(CompactStorageMod.RECEIVER_LINK_CARD)
                && ReceiverLinkCardItem.isBound(stack)) {
            if (!method_7616(stack, 0, 1, false)) {
                return class_1799.field_8037;
            }
        } else if (!method_7616(stack, 1, 2, false)) {
            return class_1799.field_8037;
        }

        // Clears an emptied source slot, otherwise marks it changed.
        if (stack.method_7960()) {
            slot.method_53512(class_1799.field_8037);
        } else {
            slot.method_7668();
        }
        return result;
    }

    @Override
    public void method_7595(class_1657 player) {
        // Parent close runs first, then the inventory is told the player left.
        super.method_7595(player);
        inventory.method_5432(player);
    }
}
