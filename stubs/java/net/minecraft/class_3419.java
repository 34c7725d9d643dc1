/* Stand-in for Minecraft 1.20.4's net.minecraft.sound.SoundCategory (intermediary class_3419): the categories the code uses. */
package net.minecraft;

public enum class_3419 {
    field_15245,
    field_15250
}
