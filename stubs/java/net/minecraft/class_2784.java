/* Stand-in for Minecraft 1.20.4's net.minecraft.world.border.WorldBorder (intermediary class_2784): the default border. */
package net.minecraft;

public class class_2784 {
    private final double size = 59999968.0;

    public boolean method_11952(class_2338 pos) {
        double half = size / 2;
        return pos.method_10263() + 1 > -half && pos.method_10263() < half
                && pos.method_10260() + 1 > -half && pos.method_10260() < half;
    }
}
