/* Stand-in for Minecraft 1.20.4's net.minecraft.util.StringIdentifiable (intermediary class_3542). */
package net.minecraft;

public interface class_3542 {
    String method_15434();
}
