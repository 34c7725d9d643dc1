/* Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.ServerLoginNetworking: login queries and their answers. */
package net.fabricmc.fabric.api.networking.v1;

import java.util.concurrent.Future;

import net.fabricmc.fabric.impl.networking.LoopbackNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3248;
import net.minecraft.server.MinecraftServer;

public final class ServerLoginNetworking {
	private ServerLoginNetworking() {
	}

	/** Returns false if the channel already has a receiver. */
	public static boolean registerGlobalReceiver(class_2960 channelName, LoginQueryResponseHandler channelHandler) {
		return LoopbackNetworking.SERVER_LOGIN.putIfAbsent(channelName, channelHandler) == null;
	}

	@FunctionalInterface
	public interface LoginQueryResponseHandler {
		/**
		 * Called with the client's answer to a query sent on the channel; understood is false (and
		 * the buffer empty) when the client has no receiver for it.
		 */
		void receive(MinecraftServer server, class_3248 handler, boolean understood, class_2540 buf,
				LoginSynchronizer synchronizer, PacketSender responseSender);
	}

	/** Holds the login back until every future given to it is done. */
	@FunctionalInterface
	public interface LoginSynchronizer {
		void waitFor(Future<?> future);
	}
}
