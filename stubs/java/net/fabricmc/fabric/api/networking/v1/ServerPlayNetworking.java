/* Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking, over the host's in-JVM loopback. */
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.LoopbackNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
	private ServerPlayNetworking() {
	}

	/** Returns false if the channel already has a receiver. */
	public static boolean registerGlobalReceiver(class_2960 channelName, PlayChannelHandler channelHandler) {
		return LoopbackNetworking.SERVER_PLAY.putIfAbsent(channelName, channelHandler) == null;
	}

	public static void send(class_3222 player, class_2960 channelName, class_2540 buf) {
		LoopbackNetworking.sendToClient(player, channelName, buf);
	}

	@FunctionalInterface
	public interface PlayChannelHandler {
		/** Called with the buffer of a packet the player's client sent on the channel. */
		void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf, PacketSender responseSender);
	}
}
