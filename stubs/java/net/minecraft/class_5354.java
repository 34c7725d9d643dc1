/* Stand-in for Minecraft 1.20.4's net.minecraft.entity.mob.Angerable (intermediary class_5354). */
package net.minecraft;

public interface class_5354 {
}
