/* Stand-in for Minecraft 1.20.4's net.minecraft.world.WorldView (intermediary class_4538). */
package net.minecraft;

public interface class_4538 extends class_1920, class_1941 {
    class_2791 method_8392(int chunkX, int chunkZ);

    boolean method_8393(int chunkX, int chunkZ);

    class_5455 method_30349();

    default class_2791 method_22350(class_2338 pos) {
        return method_8392(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    default boolean method_22340(class_2338 pos) {
        return method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }
}
