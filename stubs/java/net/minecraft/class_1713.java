/* Stand-in for Minecraft 1.20.4's net.minecraft.screen.slot.SlotActionType (intermediary class_1713). */
package net.minecraft;

public enum class_1713 {
    field_7790,
    field_7794,
    field_7791,
    field_7796,
    field_7795,
    field_7789,
    field_7793
}
