/* Stand-in for Minecraft 1.20.4's net.minecraft.client.network.ClientPlayNetworkHandler (intermediary class_634): the client end of the in-JVM loopback connection to the integrated server, with the registries and recipes the server sent at join. */
package net.minecraft;

import java.util.function.Consumer;

import net.fabricmc.fabric.impl.networking.LoopbackNetworking;

public class class_634 {
    private final class_310 client;
    private final class_5455 registryManager;
    private final class_1863 recipeManager = new class_1863();

    public class_634(class_310 client, class_5455 registryManager) {
        this.client = client;
        this.registryManager = registryManager;
    }

    public class_5455 method_29091() {
        return registryManager;
    }

    public class_1863 method_2877() {
        return recipeManager;
    }

    /** Host: delivers a client packet: the action runs on the server thread with this client's player there, as the server's packet handler would. */
    public void sendToServer(Consumer<class_3222> action) {
        LoopbackNetworking.Connection connection = LoopbackNetworking.connectionOf(client);
        if (connection == null) throw new IllegalStateException("Cannot send packets when not in game!");
        class_3222 player = connection.player();
        player.method_5682().execute(() -> action.accept(player));
    }
}
