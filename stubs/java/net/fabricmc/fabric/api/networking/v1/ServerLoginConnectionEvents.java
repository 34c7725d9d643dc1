/*
 * Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.ServerLoginConnectionEvents.
 * QUERY_START is fired by the login loopback; DISCONNECT by the host's login handler when a
 * connection drops or is refused during login.
 */
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_3248;
import net.minecraft.server.MinecraftServer;

public final class ServerLoginConnectionEvents {
	private ServerLoginConnectionEvents() {
	}

	/** When the login query phase starts; listeners may send queries and hold the login back. */
	public static final Event<QueryStart> QUERY_START = EventFactory.createArrayBacked(QueryStart.class,
			listeners -> (handler, server, sender, synchronizer) -> {
				for (QueryStart listener : listeners) listener.onLoginStart(handler, server, sender, synchronizer);
			});

	/** When a connection ends during login. */
	public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
			listeners -> (handler, server) -> {
				for (Disconnect listener : listeners) listener.onLoginDisconnect(handler, server);
			});

	@FunctionalInterface
	public interface QueryStart {
		void onLoginStart(class_3248 handler, MinecraftServer server, PacketSender sender, ServerLoginNetworking.LoginSynchronizer synchronizer);
	}

	@FunctionalInterface
	public interface Disconnect {
		void onLoginDisconnect(class_3248 handler, MinecraftServer server);
	}
}
