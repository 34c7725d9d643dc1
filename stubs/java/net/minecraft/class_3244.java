/* Stand-in for Minecraft 1.20.4's net.minecraft.server.network.ServerPlayNetworkHandler (intermediary class_3244): the server end of a player's loopback connection. */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.fabric.impl.networking.LoopbackNetworking;

public class class_3244 {
    public class_3222 field_14140;

    public class_3244(class_3222 player) {
        this.field_14140 = player;
        player.field_13987 = this;
    }

    /** Host: delivers a server packet: the action runs on the client thread with the client's handler; a player with no client hears nothing. */
    public void send(Consumer<class_634> packet) {
        LoopbackNetworking.Connection connection = LoopbackNetworking.connectionOf(field_14140);
        if (connection != null) connection.client().execute(() -> packet.accept(connection.clientHandler()));
    }

    /** Host: the chunk data of every loaded chunk of the player's world: block states, and each block entity's initial data. */
    public void sendChunks() {
        for (class_2818 chunk : field_14140.method_51469().getLoadedChunks()) {
            Map<class_2338, class_2680> states = new HashMap<>(chunk.getBlockStates());
            Map<class_2338, class_2487> data = new HashMap<>();
            chunk.method_12214().forEach((pos, blockEntity) -> data.put(pos, blockEntity.method_16887()));
            send(client -> client.loadChunk(states, data));
        }
    }
}
