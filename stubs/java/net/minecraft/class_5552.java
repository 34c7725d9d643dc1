/* Stand-in for Minecraft 1.20.4's net.minecraft.block.OperatorBlock (intermediary class_5552). */
package net.minecraft;

public interface class_5552 {
}
