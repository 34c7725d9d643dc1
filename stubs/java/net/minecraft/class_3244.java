/* Stand-in for Minecraft 1.20.4's net.minecraft.server.network.ServerPlayNetworkHandler (intermediary class_3244): the server end of a player's loopback connection. */
package net.minecraft;

public class class_3244 {
    public class_3222 field_14140;

    public class_3244(class_3222 player) {
        this.field_14140 = player;
        player.field_13987 = this;
    }
}
