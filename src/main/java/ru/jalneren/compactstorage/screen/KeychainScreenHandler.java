/*
 * Builds the container for a keychain item: a grid of 2 to 25 accessory slots followed by the
 * player's 27 main and 9 hotbar slots. The server passes the real keychain stack and wraps it in
 * KeychainInventory. The client reads only the capacity from the opening buffer and uses a plain
 * inventory that slot sync fills. Slot rules allow one allowed accessory per slot and no item type
 * twice, shift-clicking moves stacks between the two groups, and closing hands off to the keychain
 * inventory's own close hook.
 */
package ru.jalneren.compactstorage.screen;

import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2540;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.item.KeychainInventory;
import ru.jalneren.compactstorage.item.KeychainItem;

public final class KeychainScreenHandler extends class_1703 {
    private final class_1263 keychainInventory;
    private final class_1799 keychain;
    private final int capacity;

    public KeychainScreenHandler(int syncId, class_1661 playerInventory, class_2540 buf) {
        // The client has no keychain stack, so it passes the empty stack, and the sent capacity is
        // clamped to 2..25: a sent 30 becomes 25 and a sent 0 becomes 2.
        this(syncId, playerInventory, class_1799.field_8037, Math.max(2, Math.min(25, readCapacity(buf))));
    }

    // The hand is written before the capacity but is not needed on the client.
    private static int readCapacity(class_2540 buf) {
        buf.method_10818(class_1268.class);
        return buf.method_10816();
    }

    public KeychainScreenHandler(int syncId, class_1661 playerInventory, class_1799 keychain, int capacity) {
        super(CompactStorageMod.KEYCHAIN_SCREEN_HANDLER, syncId);
        this.capacity = capacity;
        this.keychain = keychain;
        // An empty keychain marks the client copy, which only needs room for synced stacks;
        // otherwise the slots read and write through the keychain stack.
        this.keychainInventory = keychain.method_7960()
                ? new class_1277(capacity)
                : new KeychainInventory(keychain, capacity, playerInventory);
        keychainInventory.method_5435(playerInventory.field_7546);

        for (int slot = 0; slot < capacity; slot++) {
            final int keychainSlot = slot;
            // Five columns 18 pixels apart: slot 7 sits at x 44 + 2*18 = 80 and y 20 + 1*18 = 38.
            method_7621(new class_1735(keychainInventory, slot, 44 + slot % 5 * 18, 20 + slot / 5 * 18) {
                @Override
                public boolean method_7680(class_1799 stack) {
                    if (!KeychainItem.isAllowedAccessory(stack)) {
                        return false;
                    }
                    // Rejects the stack if any other slot already holds the same item, so each
                    // accessory type appears at most once; the slot's own index is skipped so
                    // replacing an item in place still passes.
                    for (int existingSlot = 0; existingSlot < capacity; existingSlot++) {
                        if (existingSlot != keychainSlot
                                && keychainInventory.method_5438(existingSlot).method_31574(stack.method_7909())) {
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                public int method_7675() {
                    return 1;
                }
            });
        }

        // After the keychain slots come inventory indices 9..35 (the three main rows), then the
        // hotbar 0..8, so player slots occupy handler indices capacity to capacity + 35.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                method_7621(new class_1735(playerInventory, column + row * 9 + 9, 8 + column * 18, 130 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            method_7621(new class_1735(playerInventory, column, 8 + column * 18, 188));
        }
    }

    public int getCapacity() {
        return capacity;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        // The client's plain inventory always passes. On the server a keychain picked up from its
        // slot leaves this stack empty, and the screen closes.
        return keychain == class_1799.field_8037 || keychain.method_7909() instanceof KeychainItem;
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

        class_1799 original = slot.method_7677().method_7972();
        class_1799 stack = slot.method_7677();
        // Keychain slots move into the player slots, filled from the end; player stacks go into
        // the keychain slots only when they are allowed accessories, and anything else is refused.
        if (index < capacity) {
            if (!method_7616(stack, capacity, field_7761.size(), true)) {
                return class_1799.field_8037;
            }
        } else if (KeychainItem.isAllowedAccessory(stack)) {
            if (!method_7616(stack, 0, capacity, false)) {
                return class_1799.field_8037;
            }
        } else {
            return class_1799.field_8037;
        }

        if (stack.method_7960()) {
            slot.method_53512(class_1799.field_8037);
        } else {
            slot.method_7668();
        }
        // Returning the pre-move copy reports that something moved; every refusal above returns
        // the empty stack instead.
        return original;
    }

    @Override
    public void method_7595(class_1657 player) {
        super.method_7595(player);
        keychainInventory.method_5432(player);
    }
}
