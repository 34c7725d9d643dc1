/* Stand-in for Minecraft 1.20.4's net.minecraft.client.gui.widget.Widget (intermediary class_8021). */
package net.minecraft;

public interface class_8021 {
    void method_46421(int x);
}
