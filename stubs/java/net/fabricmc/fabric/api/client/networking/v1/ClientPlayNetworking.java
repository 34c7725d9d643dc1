/* Stand-in for Fabric API's net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking, over the host's in-JVM loopback. */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.LoopbackNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

@Environment(EnvType.CLIENT)
public final class ClientPlayNetworking {
	private ClientPlayNetworking() {
	}

	/** Returns false if the channel already has a receiver. */
	public static boolean registerGlobalReceiver(class_2960 channelName, PlayChannelHandler channelHandler) {
		return LoopbackNetworking.CLIENT_PLAY.putIfAbsent(channelName, channelHandler) == null;
	}

	/** Sends to the server the client is playing on; fails when it is in no world. */
	public static void send(class_2960 channelName, class_2540 buf) {
		LoopbackNetworking.sendToServer(class_310.method_1551(), channelName, buf);
	}

	@FunctionalInterface
	public interface PlayChannelHandler {
		/** Called with the buffer of a packet the server sent on the channel. */
		void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
	}
}
