/* Stand-in for Fabric API's net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking: answers to the server's login queries. */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.impl.networking.LoopbackNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_635;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public final class ClientLoginNetworking {
	private ClientLoginNetworking() {
	}

	/** Returns false if the channel already has a receiver. */
	public static boolean registerGlobalReceiver(class_2960 channelName, LoginQueryRequestHandler queryHandler) {
		return LoopbackNetworking.CLIENT_LOGIN.putIfAbsent(channelName, queryHandler) == null;
	}

	@FunctionalInterface
	public interface LoginQueryRequestHandler {
		/**
		 * Answers a query the server sent on the channel. A future of null (or a null future) tells
		 * the server the query was not understood.
		 */
		CompletableFuture<@Nullable class_2540> receive(class_310 client, class_635 handler, class_2540 buf,
				Consumer<GenericFutureListener<? extends Future<? super Void>>> listenerAdder);
	}
}
