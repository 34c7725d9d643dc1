/* Stand-in for Minecraft 1.20.4's net.minecraft.world.BlockRenderView (intermediary class_1920). */
package net.minecraft;

public interface class_1920 extends class_1922 {
    boolean method_8311(class_2338 pos);
}
