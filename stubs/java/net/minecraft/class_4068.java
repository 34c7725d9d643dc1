/* Stand-in for Minecraft 1.20.4's net.minecraft.client.gui.Drawable (intermediary class_4068). */
package net.minecraft;

public interface class_4068 {
    void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
