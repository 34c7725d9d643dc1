/* Stand-in for Minecraft 1.20.4's net.minecraft.server.integrated.IntegratedServer (intermediary class_1132): the server a single-player client runs in its JVM. */
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_1132 extends MinecraftServer {
    private final class_310 client;

    /** level: the saved level to open, or an empty compound for a new world. */
    public class_1132(class_310 client, class_2487 level) {
        super("New World", level);
        this.client = client;
    }
}
