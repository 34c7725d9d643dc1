/* Stand-in for Minecraft 1.20.4's net.minecraft.world.ModifiableWorld (intermediary class_1945). */
package net.minecraft;

public interface class_1945 {
    boolean method_8652(class_2338 pos, class_2680 state, int flags);
}
