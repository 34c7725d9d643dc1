/* Stand-in for Minecraft 1.20.4's net.minecraft.world.SaveProperties (intermediary class_5219). */
package net.minecraft;

public interface class_5219 {
    String method_150();
}
