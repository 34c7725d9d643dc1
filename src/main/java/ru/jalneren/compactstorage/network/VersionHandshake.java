/*
 * Blocks login until the client reports exactly the same mod version as the server. When the login
 * query phase starts, the server stores a future in PENDING, tells the synchronizer to wait on it,
 * and sends its own version on CHANNEL. The receiver reads the client's reply and picks a message
 * through rejection. Then, on the server thread, it either passes that text to
 * handler.method_14380 or completes the future so login continues. A disconnect before an answer
 * removes the future and cancels it. PENDING is the only state shared by the three callbacks.
 */
package ru.jalneren.compactstorage.network;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerLoginConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerLoginNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3248;

/**
 * Требует совпадения версии мода на клиенте и сервере при подключении.
 * Отклонение происходит ещё <b>до</b> входа в мир, на этапе входа,
 * с понятным сообщением.
 */
public final class VersionHandshake {
    /**
     * Keyed by login handler; an entry lives from QUERY_START until the version is accepted or the
     * connection drops.
     */
    private static final Map<class_3248, CompletableFuture<Void>> PENDING = new ConcurrentHashMap<>();

    public static final class_2960 CHANNEL =
            new class_2960("ozzz_digital_storage", "version_check");
    /**
     * Read once, when the class is initialised; orElseThrow makes that initialisation fail if no
     * mod container with this id is loaded.
     */
    public static final String VERSION =
            FabricLoader.getInstance().getModContainer("ozzz_digital_storage")
                    .orElseThrow().getMetadata().getVersion().getFriendlyString();

    private VersionHandshake() {
    }

    /** Сообщение отклонения (null — версия подходит). */
    public static String rejection(boolean hasMod, String clientVersion) {
        if (!hasMod) {
            return "Digital Storage отсутствует или слишком стар для проверки версии.\n"
                    + "Установите Digital Storage " + VERSION + " и подключитесь снова.";
        }
        if (clientVersion == null || clientVersion.isBlank()) {
            return "Не удалось проверить версию Digital Storage.\nТребуется: " + VERSION;
        }
        if (VERSION.equals(clientVersion)) {
            return null;
        }
        return "Версия Digital Storage не совпадает с сервером.\n"
                + "У вас: " + clientVersion + "\nТребуется: " + VERSION
                + "\nОбновите мод и подключитесь повторно.";
    }

    public static void registerServer() {
        ServerLoginConnectionEvents.QUERY_START.register((handler, server, sender, synchronizer) -> {
            CompletableFuture<Void> gate = new CompletableFuture<>();
            // The gate is stored before waiting and sending, so a fast reply or disconnect can
            // already find it.
            PENDING.put(handler, gate);
            // Ждём ответа клиента (или отключения — см. ниже).
            synchronizer.waitFor(gate);
            class_2540 buf = PacketByteBufs.create();
            // The 128 limit matches the limit the receiver uses when it reads the reply.
            buf.method_10788(VERSION, 128);
            sender.sendPacket(CHANNEL, buf);
        });
        ServerLoginConnectionEvents.DISCONNECT.register((handler, server) -> {
            CompletableFuture<Void> gate = PENDING.remove(handler);
            // Соединение оборвалось до проверки версии — ожидание больше не нужно.
            if (gate != null) {
                // Cancelling ends the future the synchronizer is waiting on, so the wait does not
                // stay open for a connection that no longer exists.
                gate.cancel(false);
            }
        });
        ServerLoginNetworking.registerGlobalReceiver(CHANNEL, (server, handler, understood, buf, synchronizer, sender) -> {
            String clientVersion = null;
            // If the client did not understand the query, clientVersion stays null and
            // rejection(false, …) picks the "missing or too old" message.
            if (understood) {
                try {
                    clientVersion = buf.method_10800(128);
                    // A reply is valid only if the string is the whole payload; any trailing bytes
                    // count as an unknown version.
                    if (buf.isReadable()) {
                        clientVersion = null; // неожиданные данные — считаем версию неизвестной
                    }
                } catch (RuntimeException ignored) {
                    clientVersion = null;
                }
            }
            // The message is worked out here; only the lookup and the action on the handler are
            // deferred to the server thread.
            String reason = rejection(understood, clientVersion);
            server.execute(() -> {
                CompletableFuture<Void> gate = PENDING.get(handler);
                if (gate == null) {
                    return; // соединение оборвалось до проверки (см. DISCONNECT выше)
                }
                if (reason != null) {
                    // On rejection the entry stays in PENDING; the DISCONNECT callback removes it
                    // when the connection closes.
                    handler.method_14380(class_2561.method_43470(reason));
                } else {
                    // The entry is removed before completion, so a later DISCONNECT finds no gate
                    // to cancel.
                    PENDING.remove(handler);
                    gate.complete(null);
                }
            });
        });
    }
}
