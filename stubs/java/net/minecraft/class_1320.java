/* Stand-in for Minecraft 1.20.4's net.minecraft.entity.attribute.EntityAttribute (intermediary class_1320). */
package net.minecraft;

public class class_1320 {
    private final String translationKey;
    private final double fallback;

    protected class_1320(String translationKey, double fallback) {
        this.translationKey = translationKey;
        this.fallback = fallback;
    }

    public double method_6169() {
        return fallback;
    }
}
