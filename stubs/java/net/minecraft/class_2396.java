/* Stand-in for Minecraft 1.20.4's net.minecraft.particle.ParticleType (intermediary class_2396). */
package net.minecraft;

public abstract class class_2396<T extends class_2394> {
}
