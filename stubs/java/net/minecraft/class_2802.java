/* Stand-in for Minecraft 1.20.4's net.minecraft.world.chunk.ChunkManager (intermediary class_2802). */
package net.minecraft;

public abstract class class_2802 {
    public abstract boolean method_12123(int chunkX, int chunkZ);
}
