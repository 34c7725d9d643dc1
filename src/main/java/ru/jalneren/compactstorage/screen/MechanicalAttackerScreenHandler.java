/*
 * Builds the mechanical attacker's screen handler. It has a weapon slot, a one-item link-card
 * slot, a 6 by 4 grid of 24 filter slots, the player's 36 slots and seven synced integer
 * properties. On the server it wraps the block entity directly. On the client it uses the block
 * entity found at the position read from the buffer, or an empty 26-slot inventory if none is
 * found, and it always uses a fresh property array filled by syncing. Filter slots never hold real
 * items: clicks write a one-item imprint of the cursor stack instead.
 */
package ru.jalneren.compactstorage.screen;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3913;
import net.minecraft.class_3919;
import net.minecraft.class_7923;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.advancement.ModAdvancements;
import ru.jalneren.compactstorage.block.MechanicalAttackerBlockEntity;
import ru.jalneren.compactstorage.item.AttackerLinkCardItem;

public final class MechanicalAttackerScreenHandler extends class_1703 {
    /**
     * Registry id compared against the item in the weapon slot; a match is the only trigger for
     * the two medallion advancements.
     */
    private static final class_2960 SUFFERING_MEDALLION =
            new class_2960("gobber2", "gobber2_medallion_suffering");

    /**
     * Count of device-side slots: weapon, link card and 24 filters. It sizes the client fallback
     * inventory, is the minimum size passed to the size check, and marks where player slots start
     * in transfers (handler index 26 onward).
     */
    private static final int DEVICE_SLOTS = 26;

    private final class_1263 inventory;
    private final class_3913 properties;
    private final MechanicalAttackerBlockEntity attacker;

    /**
     * Client path: the attacker reference is null here even when the block entity is found, so
     * button clicks are refused and the properties come from a fresh array filled by syncing.
     */
    public MechanicalAttackerScreenHandler(int syncId, class_1661 playerInventory, class_2540 buf) {
        this(syncId, playerInventory, resolveInventory(playerInventory, buf), null);
    }

    public MechanicalAttackerScreenHandler(int syncId, class_1661 playerInventory,
                                           MechanicalAttackerBlockEntity attacker) {
        // Server path: the same object serves as slot inventory and property source, so the
        // getters read the block entity's own values.
        this(syncId, playerInventory, attacker, attacker);
    }

    private MechanicalAttackerScreenHandler(int syncId, class_1661 playerInventory,
                                            class_1263 inventory,
                                            MechanicalAttackerBlockEntity attacker) {
        super(CompactStorageMod.MECHANICAL_ATTACKER_SCREEN_HANDLER, syncId);

        this.inventory = inventory;
        this.attacker = attacker;
        // Seven entries cover indices 0 to 6 read by the getters below; a smaller array would put
        // those reads out of range.
        this.properties = attacker == null ? new class_3919(7) : attacker.getProperties();

        // The size check runs first, then the inventory is told the player opened it; the close
        // override below makes the matching call.
        method_17359(inventory, DEVICE_SLOTS);
        inventory.method_5435(playerInventory.field_7546);

        // Handler slot 0 accepts only stacks the block entity reports as supported weapons;
        // transfers below rely on it being first.
        method_7621(new class_1735(inventory, MechanicalAttackerBlockEntity.SWORD_SLOT, 31, 49) {
            @Override
            public boolean method_7680(class_1799 stack) {
                return MechanicalAttackerBlockEntity.isSupportedWeapon(stack);
            }
        });

        // Handler slot 1 holds a single link card, and only one that is bound.
        method_7621(new class_1735(inventory, MechanicalAttackerBlockEntity.LINK_CARD_SLOT, 31, 83) {
            @Override
            public boolean method_7680(class_1799 stack) {
                return stack.method_31574(CompactStorageMod.ATTACKER_LINK_CARD)
                        && AttackerLinkCardItem.isBound(stack);
            }

            @Override
            public int method_7675() {
                return 1;
            }
        });

        // Filter grid, 6 columns by 4 rows, 20 apart: filter 7 sits at column 1, row 1, so x = 103
        // + 20 = 123 and y = 39 + 20 = 59. Insert and take are both refused, so only the click
        // override can change these slots.
        for (int slot = 0; slot < 24; slot++) {
            method_7621(new class_1735(inventory, MechanicalAttackerBlockEntity.FILTER_START + slot, 103 + slot % 6 * 20, 39 + slot / 6 * 20) {
                @Override
                public boolean method_7680(class_1799 stack) {
                    return false;
                }

                @Override
                public boolean method_7674(class_1657 playerEntity) {
                    return false;
                }

                @Override
                public int method_7675() {
                    return 1;
                }
            });
        }

        // Main inventory 9 to 35 in three rows 18 apart, then hotbar 0 to 8 beneath, taking
        // handler indices 26 to 52.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                method_7621(new class_1735(playerInventory, column + row * 9 + 9, 85 + column * 18, 162 + row * 18));
            }
        }

        for (int column = 0; column < 9; column++) {
            method_7621(new class_1735(playerInventory, column, 85 + column * 18, 220));
        }

        // Registers the seven properties for syncing; on the client these are the values the
        // getters read.
        method_17360(properties);
    }

    /**
     * Reads the position from the buffer. Any block entity other than an attacker at that
     * position, or none at all, yields an empty inventory of DEVICE_SLOTS size, so the slots added
     * later still have indices to point to.
     */
    private static class_1263 resolveInventory(class_1661 playerInventory, class_2540 buf) {
        class_2338 pos = buf.method_10811();
        if (playerInventory.field_7546.method_37908()
                .method_8321(pos) instanceof MechanicalAttackerBlockEntity attacker) {
            return attacker;
        }
        return new class_1277(DEVICE_SLOTS);
    }

    /**
     * Energy is split over two 16-bit properties, the low half at index 0 and the high half at 1.
     * Masking drops any sign extension before the halves are joined. Example: 70000 is stored as
     * 4464 and 1, giving 4464 | (1 << 16) = 70000.
     */
    public long getEnergy() {
        return Integer.toUnsignedLong(properties.method_17390(0) & 0xFFFF)
                | (Integer.toUnsignedLong(properties.method_17390(1) & 0xFFFF) << 16L);
    }

    /**
     * Same two-half layout at indices 2 and 3, joined into an int: halves 5 and 2 give 5 + 131072
     * = 131077.
     */
    public int getExperience() {
        return (properties.method_17390(2) & 0xFFFF)
                | ((properties.method_17390(3) & 0xFFFF) << 16);
    }

    /**
     * Flags at indices 4 to 6 count as true for any nonzero value.
     */
    public boolean isEnabled() {
        return properties.method_17390(4) != 0;
    }

    public boolean isWhitelist() {
        return properties.method_17390(5) != 0;
    }

    public boolean isActive() {
        return properties.method_17390(6) != 0;
    }

    /**
     * Id 0 calls giveExperience for the player, 1 toggles enabled and 2 toggles filter mode. Any
     * other id returns false without acting. So does a client-side handler, which has no attacker,
     * and a player refused by canAccess.
     */
    @Override
    public boolean method_7604(class_1657 player, int id) {
        if (attacker == null || !attacker.canAccess(player)) {
            return false;
        }

        if (id == 0) {
            attacker.giveExperience(player);
        } else if (id == 1) {
            attacker.toggleEnabled();
        } else if (id == 2) {
            attacker.toggleFilterMode();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return inventory.method_5443(player);
    }

    @Override
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        // Filter slots are matched by handler index against the block entity's filter range, which
        // holds only while handler order matches the inventory layout (weapon, card, then
        // filters). Every action on them ends here and never reaches the normal click logic.
        if (slotIndex >= MechanicalAttackerBlockEntity.FILTER_START && slotIndex < MechanicalAttackerBlockEntity.FILTER_END) {
            // Only the action type checked here writes the cursor imprint; other actions on a
            // filter slot change nothing.
            if (actionType == class_1713.field_7790) {
                class_1799 imprint = method_34255();
                // With a block entity, setGhostFilter receives the handler index and the raw
                // cursor stack. Otherwise the local inventory gets a one-item copy of the cursor,
                // or empty if the cursor is empty.
                if (attacker != null) {
                    attacker.setGhostFilter(slotIndex, imprint);
                } else {
                    inventory.method_5447(slotIndex, imprint.method_7960()
                            ? class_1799.field_8037 : imprint.method_46651(1));
                }
                // Syncs the contents after the direct write, since the normal click logic was
                // skipped.
                method_7623();
            }
            return;
        }

        super.method_7593(slotIndex, button, actionType, player);
        // Checked after every normal click, because the click may have just placed the medallion
        // in the weapon slot.
        grantMedallionAchievements(player);
    }

    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        // An empty return tells the caller nothing moved; otherwise the copy taken before the move
        // is returned.
        if (index < 0 || index >= field_7761.size()) {
            return class_1799.field_8037;
        }

        class_1735 slot = field_7761.get(index);
        if (!slot.method_7681()) {
            return class_1799.field_8037;
        }

        class_1799 stack = slot.method_7677();
        class_1799 original = stack.method_7972();

        // Filter slots hold imprints, not items, so they never transfer.
        if (index >= MechanicalAttackerBlockEntity.FILTER_START && index < MechanicalAttackerBlockEntity.FILTER_END) {
            return class_1799.field_8037;
        }

        // Device slots move into the player section (handler 26 to the end), which is filled from
        // its end first.
        if (index < DEVICE_SLOTS) {
            if (!method_7616(stack, DEVICE_SLOTS, field_7761.size(), true)) {
                return class_1799.field_8037;
            }
        } else if (MechanicalAttackerBlockEntity.isSupportedWeapon(stack)) {
            if (!method_7616(stack, 0, 1, false)) {
                return class_1799.field_8037;
            }
        } else if (stack.method_31574(CompactStorageMod.ATTACKER_LINK_CARD)
                && AttackerLinkCardItem.isBound(stack)) {
            if (!method_7616(stack, 1, 2, false)) {
                return class_1799.field_8037;
            }
        } else {
            return class_1799.field_8037;
        }

        // An emptied source slot is cleared; otherwise it is marked changed.
        if (stack.method_7960()) {
            slot.method_53512(class_1799.field_8037);
        } else {
            slot.method_7668();
        }

        // Also run after transfers, since a transfer can place the medallion in the weapon slot.
        grantMedallionAchievements(player);
        return original;
    }

    /**
     * Acts for server players only. It grants both advancements whenever the weapon slot holds the
     * item with the medallion id, and it runs again on every later click and transfer while that
     * item stays there.
     */
    private void grantMedallionAchievements(class_1657 player) {
        if (!(player instanceof class_3222 serverPlayer)) {
            return;
        }

        class_1799 weapon = inventory.method_5438(MechanicalAttackerBlockEntity.SWORD_SLOT);
        if (!SUFFERING_MEDALLION.equals(class_7923.field_41178.method_10221(weapon.method_7909()))) {
            return;
        }

        ModAdvancements.grantSufferingMedallionInstalled(serverPlayer);
        ModAdvancements.grantSufferingEnchantments(serverPlayer, weapon);
    }

    @Override
    public void method_7595(class_1657 player) {
        // Parent close logic runs first, then the inventory is told the player left, pairing the
        // open call in the constructor.
        super.method_7595(player);
        inventory.method_5432(player);
    }
}
