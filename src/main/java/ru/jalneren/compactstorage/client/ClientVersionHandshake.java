/*
 * Registers a client login-phase receiver on the shared version channel that answers each server
 * query with this client's version string, so the server can compare versions during login.
 */
package ru.jalneren.compactstorage.client;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;

import ru.jalneren.compactstorage.network.VersionHandshake;

@Environment(EnvType.CLIENT)
public final class ClientVersionHandshake {
    public static void register() {
        ClientLoginNetworking.registerGlobalReceiver(VersionHandshake.CHANNEL, (client, handler, buffer, listenerAdder) -> {
            // The server's string, limited to 128 characters, is read and discarded; only the
            // reply matters.
            buffer.method_10800(128);
            class_2540 response = PacketByteBufs.create();
            response.method_10788(VersionHandshake.VERSION, 128);
            return CompletableFuture.completedFuture(response);
        });
    }
}
