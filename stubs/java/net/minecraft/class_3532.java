/* Stand-in for Minecraft 1.20.4's net.minecraft.util.math.MathHelper (intermediary class_3532). */
package net.minecraft;

public final class class_3532 {
    private class_3532() {
    }

    public static int method_15340(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }
}
