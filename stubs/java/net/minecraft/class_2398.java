/* Stand-in for Minecraft 1.20.4's net.minecraft.particle.ParticleTypes (intermediary class_2398): the particles the mod spawns; particles are not drawn. */
package net.minecraft;

public class class_2398 {
    public static final class_2400 field_11205 = new class_2400();
    public static final class_2400 field_11227 = new class_2400();
    public static final class_2400 field_29644 = new class_2400();
}
