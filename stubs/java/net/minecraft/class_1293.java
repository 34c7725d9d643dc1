/* Stand-in for Minecraft 1.20.4's net.minecraft.entity.effect.StatusEffectInstance (intermediary class_1293). */
package net.minecraft;

/**
 * Holds no ambient, particle or icon flags, which vanilla's instance has.
 */
public class class_1293 {
    private final class_1291 type;
    private final int duration;
    private final int amplifier;

    public class_1293(class_1291 type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public class_1291 method_5579() {
        return type;
    }

    public int method_5578() {
        return amplifier;
    }
}
