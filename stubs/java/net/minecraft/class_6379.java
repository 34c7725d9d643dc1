/* Stand-in for Minecraft 1.20.4's net.minecraft.client.gui.Selectable (intermediary class_6379). There is no narrator: it only marks selectable elements. */
package net.minecraft;

public interface class_6379 {
}
