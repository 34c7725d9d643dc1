/* Stand-in for Minecraft 1.20.4's net.minecraft.world.WorldAccess (intermediary class_1936). */
package net.minecraft;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public interface class_1936 extends class_4538, class_1924, class_1945 {
    @Nullable
    MinecraftServer method_8503();

    /** Sounds are not simulated. */
    default void method_8396(@Nullable class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
    }

    /** World events (block break particles and sounds) are not simulated. */
    default void method_20290(int eventId, class_2338 pos, int data) {
    }

    /** Neighbour updates are not simulated. */
    default void method_8408(class_2338 pos, class_2248 block) {
    }
}
