/* Stand-in for Minecraft 1.20.4's net.minecraft.entity.effect.StatusEffect (intermediary class_1291). */
package net.minecraft;

public class class_1291 {
}
