/* Stand-in for Minecraft 1.20.4's net.minecraft.entity.damage.DamageSource (intermediary class_1282). */
package net.minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only the attacker; vanilla's damage source also holds a damage type.
 */
public class class_1282 {
    @Nullable
    private final class_1297 attacker;

    public class_1282(@Nullable class_1297 attacker) {
        this.attacker = attacker;
    }

    @Nullable
    public class_1297 method_5529() {
        return attacker;
    }
}
