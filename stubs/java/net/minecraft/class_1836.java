/* Stand-in for Minecraft 1.20.4's net.minecraft.client.item.TooltipContext (intermediary class_1836). */
package net.minecraft;

public interface class_1836 {
    /** The plain context of a player without advanced tooltips. */
    class_1836 field_41070 = () -> false;

    boolean method_8035();
}
