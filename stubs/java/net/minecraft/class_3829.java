/* Stand-in for Minecraft 1.20.4's net.minecraft.util.Clearable (intermediary class_3829). */
package net.minecraft;

public interface class_3829 {
    void method_5448();
}
