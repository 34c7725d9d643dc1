package ru.jalneren.compactstorage.advancement;

import net.minecraft.class_167;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2985;
import net.minecraft.class_3222;
import net.minecraft.class_8779;

import org.jetbrains.annotations.Nullable;

import ru.jalneren.compactstorage.CompactStorageMod;

/**
 * Grants the mod's advancements from data/ozzz_digital_storage/advancements. Their criteria are
 * "minecraft:impossible", so only these methods complete them. A completed advancement is
 * skipped after one lookup, which keeps the per-tick callers cheap.
 */
public final class ModAdvancements {
    private ModAdvancements() {
    }

    /**
     * Granted once all eleven upgrade blueprints are in the player's inventory at the same time.
     */
    public static void grantBlueprintCollectorIfComplete(class_3222 player) {
        class_8779 advancement = pending(player, "blueprint_collector");
        if (advancement == null) {
            return;
        }
        for (class_1792 blueprint : CompactStorageMod.UPGRADE_BLUEPRINTS) {
            if (player.method_31548().method_18861(blueprint) == 0) {
                return;
            }
        }
        grant(player, advancement);
    }

    public static void grantLinkCardBound(class_3222 player) {
        grant(player, pending(player, "link_card_bound"));
    }

    public static void grantBlackHoleUsed(class_3222 player) {
        grant(player, pending(player, "black_hole_used"));
    }

    public static void grantSufferingMedallionInstalled(class_3222 player) {
        grant(player, pending(player, "suffering_medallion_installed"));
    }

    /**
     * Granted for a suffering medallion that carries at least one enchantment.
     */
    public static void grantSufferingEnchantments(class_3222 player, class_1799 medallion) {
        if (medallion.method_7942()) {
            grant(player, pending(player, "suffering_enchantments"));
        }
    }

    /**
     * Returns null when the advancement is not loaded or the player already has it.
     */
    @Nullable
    private static class_8779 pending(class_3222 player, String name) {
        class_8779 advancement = player.method_5682().method_3851().method_12896(CompactStorageMod.id(name));
        if (advancement == null || player.method_14236().method_12882(advancement).method_740()) {
            return null;
        }
        return advancement;
    }

    private static void grant(class_3222 player, @Nullable class_8779 advancement) {
        if (advancement == null) {
            return;
        }
        class_2985 tracker = player.method_14236();
        class_167 progress = tracker.method_12882(advancement);
        for (String criterion : progress.method_731()) {
            tracker.method_12878(advancement, criterion);
        }
    }
}
