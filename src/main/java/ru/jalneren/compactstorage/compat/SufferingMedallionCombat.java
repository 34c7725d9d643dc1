/*
 * On the server, while a player holds this exact medallion stack in either hand, each call of tick
 * hurts every nearby living mob that passes the filter, crediting the player as attacker. The
 * medallion is placed in the main hand for the duration of the hits, and each hit adds an
 * enchantment damage bonus for its target, with fire and knockback levels also read from the
 * medallion. Range and base damage are read by reflection from another mod's config on every call,
 * falling back to 6 and 2.
 */
package ru.jalneren.compactstorage.compat;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3988;
import net.minecraft.class_5354;

public final class SufferingMedallionCombat {
    private SufferingMedallionCombat() {
    }

    /**
     * The hand check compares references, so a stack that is equal but a different object does not
     * trigger anything.
     */
    public static void tick(class_1799 medallion, class_1937 world, class_1297 entity) {
        if (!(world instanceof class_3218 serverWorld)
                || !(entity instanceof class_1657 player)
                || (player.method_6047() != medallion
                && player.method_6079() != medallion)) {
            return;
        }

        int range = sufferingRange();
        // The player's box is widened by range on both horizontal axes and by 2 vertically; with
        // the default range of 6, it extends 6 blocks beyond the player on each side.
        class_238 area = player.method_5829().method_1009(range, 2.0D, range);
        List<class_1308> targets = serverWorld.method_8390(
                class_1308.class,
                area,
                mob -> mob.method_5805()
                        && mob.method_5732()
                        && !(mob instanceof class_3988)
                        && (mob instanceof class_1588
                        || mob instanceof class_5354)
        );
        // With no targets, the hand swap below is skipped entirely.
        if (targets.isEmpty()) {
            return;
        }

        // The medallion is briefly put in the main hand so enchantment effects apply to it
        class_1799 realMainHand = player.method_6047();
        // finally puts the original main-hand stack back even if a hit throws. If the medallion is
        // already in the main hand, the swap changes nothing.
        try {
            player.method_6122(class_1268.field_5808, medallion);
            for (class_1308 target : targets) {
                damage(player, medallion, target);
            }
        } finally {
            player.method_6122(class_1268.field_5808, realMainHand);
        }
    }

    private static void damage(
            class_1657 player,
            class_1799 medallion,
            class_1308 target
    ) {
        // Base damage plus the medallion's bonus for the target's method_6046 group; for example,
        // 2 plus a bonus of 2.5 gives 4.5.
        float damage = sufferingDamage()
                + class_1890.method_8218(
                medallion,
                target.method_6046()
        );
        int fireAspect = class_1890.method_8225(
                class_1893.field_9124,
                medallion
        );
        boolean wasOnFire = target.method_5809();
        // The target is set burning for 1 before the hit. If the hit then fails, the fire is
        // removed only when the target was not burning before, so a failed hit leaves its fire
        // state as it was.
        if (fireAspect > 0 && !wasOnFire) {
            target.method_5639(1);
        }
        boolean damaged = target.method_5643(
                player.method_48923().method_48802(player),
                damage
        );
        if (!damaged) {
            if (!wasOnFire) {
                target.method_5646();
            }
            return;
        }
        if (fireAspect > 0) {
            // After a successful hit, burning lasts fireAspect * 4, so level 2 gives 8.
            target.method_5639(fireAspect * 4);
        }
        int knockback = class_1890.method_8225(
                class_1893.field_9121,
                medallion
        );
        // Strength is half the enchantment level (level 2 gives 1.0), with the direction taken
        // from the sine and negative cosine of the player's method_36454 angle.
        if (knockback > 0) {
            target.method_6005(
                    knockback * 0.5F,
                    Math.sin(Math.toRadians(player.method_36454())),
                    -Math.cos(Math.toRadians(player.method_36454()))
            );
        }
        // Reached only after a successful hit.
        class_1890.method_8213(player, target);
    }

    private static int sufferingRange() {
        return readGobberSetting("medallionSufferingRange", 6);
    }

    private static int sufferingDamage() {
        return readGobberSetting("medallionSufferingDamage", 2);
    }

    /**
     * Follows the static CONFIG field, then its GENERAL field, then the named int field, and
     * clamps negatives to 0. A missing class or field, or a LinkageError, returns the fallback.
     */
    private static int readGobberSetting(String field, int fallback) {
        try {
            Class<?> gobber = Class.forName("com.kwpugh.gobber2.Gobber2");
            Object config = gobber.getField("CONFIG").get(null);
            Object general = config.getClass().getField("GENERAL").get(config);
            return Math.max(0, general.getClass().getField(field).getInt(general));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return fallback;
        }
    }
}
