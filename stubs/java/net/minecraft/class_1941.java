/* Stand-in for Minecraft 1.20.4's net.minecraft.world.CollisionView (intermediary class_1941). */
package net.minecraft;

public interface class_1941 extends class_1922 {
    class_2784 method_8621();
}
