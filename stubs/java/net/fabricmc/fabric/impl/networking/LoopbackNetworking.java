/*
 * Stand-in for Fabric API's networking internals: the receivers registered on each side and the
 * in-JVM loopback between the integrated server and the one client. The host connects a joined
 * player to its client with connect(...) and runs the login query phase with a Login; a packet
 * reaches the receiving side's receiver through that side's execute queue, as a copy.
 */
package net.fabricmc.fabric.impl.networking;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerLoginConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerLoginNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3248;
import net.minecraft.class_634;
import net.minecraft.class_635;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class LoopbackNetworking {
	public static final Map<class_2960, ServerPlayNetworking.PlayChannelHandler> SERVER_PLAY = new ConcurrentHashMap<>();
	public static final Map<class_2960, ClientPlayNetworking.PlayChannelHandler> CLIENT_PLAY = new ConcurrentHashMap<>();
	public static final Map<class_2960, ServerLoginNetworking.LoginQueryResponseHandler> SERVER_LOGIN = new ConcurrentHashMap<>();
	public static final Map<class_2960, ClientLoginNetworking.LoginQueryRequestHandler> CLIENT_LOGIN = new ConcurrentHashMap<>();

	/** A server player in play state and the client it plays from. */
	public record Connection(class_3222 player, class_3244 serverHandler, class_310 client, class_634 clientHandler) {
	}

	private static final List<Connection> CONNECTIONS = new CopyOnWriteArrayList<>();

	private LoopbackNetworking() {
	}

	/** Called by the host when a player has joined: packets now flow between the two handlers. */
	public static void connect(class_3222 player, class_3244 serverHandler, class_310 client, class_634 clientHandler) {
		disconnect(player);
		CONNECTIONS.removeIf(connection -> connection.client() == client);
		CONNECTIONS.add(new Connection(player, serverHandler, client, clientHandler));
	}

	/** Called by the host when the player leaves. */
	public static void disconnect(class_3222 player) {
		CONNECTIONS.removeIf(connection -> connection.player() == player);
	}

	public static @Nullable Connection connectionOf(class_3222 player) {
		for (Connection connection : CONNECTIONS) {
			if (connection.player() == player) return connection;
		}
		return null;
	}

	public static @Nullable Connection connectionOf(class_310 client) {
		for (Connection connection : CONNECTIONS) {
			if (connection.client() == client) return connection;
		}
		return null;
	}

	/** A player with no client connected (one the host made without a join) hears nothing. */
	public static void sendToClient(class_3222 player, class_2960 channel, class_2540 buf) {
		Connection connection = connectionOf(player);
		if (connection == null) return;
		class_2540 copy = PacketByteBufs.copy(buf);
		class_310 client = connection.client();
		client.execute(() -> {
			// Looked up on arrival, as the client knows its receivers only then.
			ClientPlayNetworking.PlayChannelHandler receiver = CLIENT_PLAY.get(channel);
			if (receiver != null) {
				receiver.receive(client, connection.clientHandler(), copy, (next, nextBuf) -> sendToServer(client, next, nextBuf));
			}
		});
	}

	public static void sendToServer(class_310 client, class_2960 channel, class_2540 buf) {
		Connection connection = connectionOf(client);
		if (connection == null) throw new IllegalStateException("Cannot send packets when not in game!");
		class_2540 copy = PacketByteBufs.copy(buf);
		class_3222 player = connection.player();
		MinecraftServer server = player.method_5682();
		server.execute(() -> {
			ServerPlayNetworking.PlayChannelHandler receiver = SERVER_PLAY.get(channel);
			if (receiver != null) {
				receiver.receive(server, player, connection.serverHandler(), copy, (next, nextBuf) -> sendToClient(player, next, nextBuf));
			}
		});
	}

	/**
	 * The login query phase of one joining client. The host creates it when the login starts and
	 * calls tick() once per server tick until it returns true (then the player may join) or the
	 * login handler has been disconnected (the handler then fires
	 * ServerLoginConnectionEvents.DISCONNECT).
	 */
	public static final class Login {
		private record Query(class_2960 channel, class_2540 buf) {
		}

		private record Answer(class_2960 channel, CompletableFuture<@Nullable class_2540> response) {
		}

		private final MinecraftServer server;
		private final class_3248 handler;
		private final class_310 client;
		private final class_635 clientHandler;
		private final Queue<Query> queries = new ArrayDeque<>();
		private final List<Answer> answers = new ArrayList<>();
		private final List<Future<?>> waits = new ArrayList<>();
		private final PacketSender sender = (channel, buf) -> queries.add(new Query(channel, PacketByteBufs.copy(buf)));
		private final ServerLoginNetworking.LoginSynchronizer synchronizer = waits::add;
		private boolean started;

		public Login(MinecraftServer server, class_3248 handler, class_310 client, class_635 clientHandler) {
			this.server = server;
			this.handler = handler;
			this.client = client;
			this.clientHandler = clientHandler;
		}

		/**
		 * Fires QUERY_START on the first call; then hands each sent query to the client's login
		 * receiver and each finished answer to the server's receiver. True once no query is
		 * outstanding and every future given to the synchronizer is done.
		 */
		public boolean tick() {
			if (!started) {
				started = true;
				ServerLoginConnectionEvents.QUERY_START.invoker().onLoginStart(handler, server, sender, synchronizer);
			}
			for (Query query; (query = queries.poll()) != null; ) {
				ClientLoginNetworking.LoginQueryRequestHandler receiver = CLIENT_LOGIN.get(query.channel());
				CompletableFuture<@Nullable class_2540> response = receiver == null ? null
						// Send listeners are not called: the loopback has no send future.
						: receiver.receive(client, clientHandler, query.buf(), listener -> { });
				answers.add(new Answer(query.channel(), response == null ? CompletableFuture.completedFuture(null) : response));
			}
			for (Iterator<Answer> iterator = answers.iterator(); iterator.hasNext(); ) {
				Answer answer = iterator.next();
				if (!answer.response().isDone()) continue;
				iterator.remove();
				// A failed answer counts as not understood, as a client that sends no payload.
				class_2540 payload = answer.response().isCompletedExceptionally() ? null : answer.response().join();
				ServerLoginNetworking.LoginQueryResponseHandler receiver = SERVER_LOGIN.get(answer.channel());
				if (receiver != null) {
					receiver.receive(server, handler, payload != null, payload != null ? PacketByteBufs.copy(payload) : PacketByteBufs.empty(),
							synchronizer, sender);
				}
			}
			waits.removeIf(Future::isDone);
			return queries.isEmpty() && answers.isEmpty() && waits.isEmpty();
		}
	}
}
