/*
 * Keychain item: a single-item holder for gobber2 rings and medallions, whose contents live in the
 * stack's KeychainItems NBT list. Using it on the server opens a KeychainScreenHandler given the
 * keychain stack and its capacity. Each inventory tick reads the contents, ticks every allowed
 * accessory type once as if the player carried or held it, and writes the list back if a tick
 * changed anything. Static helpers read and write that list and search every keychain in a
 * player's inventory for an item, so other code can treat contained accessories as carried.
 */
package ru.jalneren.compactstorage.item;

import com.kwpugh.gobber2.api.HandTickable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

import ru.jalneren.compactstorage.screen.KeychainScreenHandler;

public final class KeychainItem extends class_1792 {
    private static final String ITEMS_KEY = "KeychainItems";
    /**
     * Registry ids of the accessories that need special handling during the tick.
     */
    private static final class_2960 SUFFERING_MEDALLION = new class_2960("gobber2", "gobber2_medallion_suffering");
    private static final class_2960 ATTRACTION_RING = new class_2960("gobber2", "gobber2_ring_attraction");
    private static final class_2960 AIR_WALKING_RING = new class_2960("gobber2", "gobber2_ring_airwalking");
    private static final class_2960 ASCENT_RING = new class_2960("gobber2", "gobber2_ring_ascent");

    /**
     * Slot count. readContents drops any stored entry whose Slot is not below it.
     */
    private final int capacity;

    public KeychainItem(int capacity, class_1792.class_1793 settings) {
        // Max stack size 1, so each keychain stack is a single keychain with its own NBT contents.
        super(settings.method_7889(1));
        this.capacity = capacity;
    }

    public int getCapacity() {
        return this.capacity;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 keychain = user.method_5998(hand);
        if (!world.field_9236 && user instanceof class_3222 serverPlayer) {
            serverPlayer.method_17355(new ExtendedScreenHandlerFactory() {
                @Override
                public void writeScreenOpeningData(class_3222 player, class_2540 buf) {
                    // The opening data carries the hand first and then the capacity, so the
                    // receiving side must read them in that order.
                    buf.method_10817(hand);
                    buf.method_10804(capacity);
                }

                @Override
                public class_2561 method_5476() {
                    return keychain.method_7964();
                }

                @Override
                public class_1703 createMenu(int syncId, class_1661 inventory, class_1657 player) {
                    return new KeychainScreenHandler(syncId, inventory, keychain, capacity);
                }
            });
        }
        return class_1271.method_29237(keychain, world.field_9236);
    }

    @Override
    public void method_7888(class_1799 keychain, class_1937 world, class_1297 entity, int slot, boolean selected) {
        // Only players tick accessories.
        if (!(entity instanceof class_1657 player)) {
            return;
        }
        // Works on a fresh list read from NBT, so changes made by ticking reach the keychain only
        // through writeContents below.
        List<class_1799> contents = readContents(keychain, this.capacity);
        Set<class_1792> activeAccessoryTypes = new HashSet<>();
        boolean changed = false;
        for (int i = 0; i < contents.size(); i++) {
            class_1799 accessory = contents.get(i);
            // add returns false for a type already seen, so two identical rings tick only once per
            // tick, and the first one in slot order is the one ticked.
            if (accessory.method_7960() || !isAllowedAccessory(accessory) || !activeAccessoryTypes.add(accessory.method_7909())) {
                continue;
            }
            // Copy taken before ticking, so the check at the end compares against the pre-tick
            // state.
            class_1799 before = accessory.method_7972();
            // Most accessories are ticked while temporarily placed in a player hand; the real hand stack is restored afterwards.
            class_2960 accessoryId = class_7923.field_41178.method_10221(accessory.method_7909());
            if (accessoryId.equals(SUFFERING_MEDALLION)) {
                // The suffering medallion is ticked from the offhand.
                class_1799 realOffhand = player.method_6079();
                try {
                    player.method_6122(class_1268.field_5810, accessory);
                    // The finally block puts the real offhand stack back even if the accessory
                    // tick throws.
                    accessory.method_7917(world, player, slot, false);
                } finally {
                    player.method_6122(class_1268.field_5810, realOffhand);
                }
            } else if (accessoryId.equals(ATTRACTION_RING) || accessoryId.equals(AIR_WALKING_RING) || accessoryId.equals(ASCENT_RING)) {
                accessory.method_7917(world, player, slot, false);
            } else {
                class_1799 realMainHand = player.method_6047();
                try {
                    player.method_6122(class_1268.field_5808, accessory);
                    accessory.method_7917(world, player, slot, false);
                } finally {
                    player.method_6122(class_1268.field_5808, realMainHand);
                }
            }
            // Accessories implementing HandTickable also get their hand tick, after the inventory
            // tick.
            if (accessory.method_7909() instanceof HandTickable handTickable) {
                handTickable.tickHand(accessory, player);
            }
            if (accessoryId.equals(AIR_WALKING_RING)) {
                // Sets the player's keychain air-walking flag on each tick in which this ring is
                // found and ticked.
                KeychainAirWalkingTracker.of(player).ozzz$setKeychainAirWalking(true);
            }
            // Item stack equality compares item, count and NBT, so any change a tick makes marks
            // the contents for saving.
            changed |= !class_1799.method_7973(before, accessory);
        }
        // Contents are written only on the server; changes from the client-side tick are not
        // stored.
        if (changed && !world.field_9236) {
            writeContents(keychain, contents);
        }
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> tooltip, class_1836 context) {
        tooltip.add(class_2561.method_43469("tooltip.ozzz_digital_storage.keychain_slots", this.capacity));
        tooltip.add(class_2561.method_43471("tooltip.ozzz_digital_storage.keychain_active"));
    }

    public static boolean isAllowedAccessory(class_1799 stack) {
        // Empty stacks and other keychains are never allowed, so keychains cannot nest.
        if (stack.method_7960() || stack.method_7909() instanceof KeychainItem) {
            return false;
        }
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        // Only gobber2 items whose path starts with gobber2_ring or gobber2_medallion pass, such
        // as gobber2:gobber2_ring_ascent.
        return id.method_12836().equals("gobber2")
                && (id.method_12832().startsWith("gobber2_ring") || id.method_12832().startsWith("gobber2_medallion"));
    }

    public static boolean contains(class_1657 player, class_1792 item) {
        return !find(player, item).method_7960();
    }

    public static class_1799 find(class_1657 player, class_1792 item) {
        // Scans every player inventory slot in order and returns the first matching stack found in
        // any keychain. That stack is read fresh from NBT, so editing it does not change the
        // keychain.
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 keychain = player.method_31548().method_5438(slot);
            if (keychain.method_7909() instanceof KeychainItem keychainItem) {
                for (class_1799 content : readContents(keychain, keychainItem.capacity)) {
                    if (content.method_31574(item)) {
                        return content;
                    }
                }
            }
        }
        return class_1799.field_8037;
    }

    public static boolean contains(class_1657 player, class_2960 itemId) {
        // An unknown id resolves to the registry's default air item, which is rejected before any
        // search.
        class_1792 item = class_7923.field_41178.method_10223(itemId);
        return item != class_1802.field_8162 && contains(player, item);
    }

    public static class_2371<class_1799> readContents(class_1799 keychain, int capacity) {
        // Always returns capacity slots, empty where nothing is stored, so a keychain with no NBT
        // reads as all empty.
        class_2371<class_1799> result = class_2371.method_10213(capacity, class_1799.field_8037);
        class_2487 nbt = keychain.method_7969();
        if (nbt == null) {
            return result;
        }
        // Type 10 keeps only compound entries; a missing key gives an empty list.
        class_2499 list = nbt.method_10554(ITEMS_KEY, 10);
        for (int i = 0; i < list.size(); i++) {
            class_2487 entry = list.method_10602(i);
            int slot = entry.method_10550("Slot");
            if (slot >= 0 && slot < capacity) {
                result.set(slot, class_1799.method_7915(entry));
            }
        }
        return result;
    }

    public static void writeContents(class_1799 keychain, List<class_1799> contents) {
        class_2499 list = new class_2499();
        for (int slot = 0; slot < contents.size(); slot++) {
            class_1799 stack = contents.get(slot);
            // Empty stacks are left out, so the list is sparse and each entry carries its own
            // Slot. For example, items in slots 0 and 3 give two entries tagged 0 and 3.
            if (stack.method_7960()) {
                continue;
            }
            class_2487 entry = new class_2487();
            entry.method_10569("Slot", slot);
            stack.method_7953(entry);
            list.add(entry);
        }
        // Replaces the whole list, so a slot emptied since the last write disappears from the
        // stored contents.
        keychain.method_7948().method_10566(ITEMS_KEY, list);
    }
}
