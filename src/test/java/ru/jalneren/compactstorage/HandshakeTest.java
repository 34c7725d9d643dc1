/*
 * Checks the login version handshake over loopback networking. refused takes the client's own
 * login-query receiver off the handshake channel. It puts in one that answers with whatever bytes
 * a writer puts in, or none at all when the writer is null. It then joins a second player and
 * returns the message of the IllegalStateException that the refused join throws. The client's
 * receiver goes back in a finally block, so a later join in the same test answers as the mod does.
 * names reads the joined players from the server's list, which shows that a refused login adds
 * nobody.
 */
package ru.jalneren.compactstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.impl.networking.LoopbackNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

import ru.jalneren.compactstorage.network.VersionHandshake;

class HandshakeTest {
    /**
     * Expected reason for every answer the server cannot take as a version; it ends with VERSION,
     * so it follows the required version.
     */
    private static final String UNVERIFIED = "Не удалось проверить версию Digital Storage.\nТребуется: " + VersionHandshake.VERSION;

    @Test
    void aClientOfTheSameVersionJoinsAndOneOfAnotherVersionIsTurnedAwayDuringLogin() {
        class_310 client = TestHost.newWorld("Alex");
        assertEquals(List.of("Alex"), names(client));
        // Alex leaves before the mismatched join, so the empty list afterwards shows only that the
        // refused player was never added.
        client.leave();
        assertEquals("Версия Digital Storage не совпадает с сервером.\nУ вас: 0.9\nТребуется: " + VersionHandshake.VERSION
                + "\nОбновите мод и подключитесь повторно.", refused(client, answer -> answer.method_10788("0.9", 128)));
        assertEquals(List.of(), names(client));
    }

    @Test
    void blankUnreadableOrUnansweredVersionsAreTurnedAwayWithTheirMessage() {
        class_310 client = TestHost.newWorld();
        assertEquals(UNVERIFIED, refused(client, answer -> answer.method_10788("", 128)));
        assertEquals(UNVERIFIED, refused(client, answer -> answer.method_10788("  ", 128)));
        // Longer than the 128 characters the server reads, and a version with bytes after it.
        assertEquals(UNVERIFIED, refused(client, answer -> answer.method_10788("9".repeat(129), 200)));
        assertEquals(UNVERIFIED, refused(client, answer -> answer.method_10788(VersionHandshake.VERSION, 128).writeByte(0)));
        // A null writer leaves the channel with no receiver, as on a client without the mod; that
        // case has its own message asking to install it.
        assertEquals("Digital Storage отсутствует или слишком стар для проверки версии.\nУстановите Digital Storage "
                + VersionHandshake.VERSION + " и подключитесь снова.", refused(client, null));
        // The refused logins leave nothing behind: the mod's own client still joins.
        client.joinPlayer("Alex");
        assertEquals(List.of("Alex"), names(client));
    }

    /**
     * Joins from a client whose handshake receiver writes its answer with the given writer (none:
     * a client that does not know the channel) and returns the reason the login was refused for.
     */
    private static String refused(class_310 client, Consumer<class_2540> writer) {
        ClientLoginNetworking.LoginQueryRequestHandler own = LoopbackNetworking.CLIENT_LOGIN.remove(VersionHandshake.CHANNEL);
        // The replacement ignores the request and answers at once with a completed future holding
        // the written buffer.
        if (writer != null) LoopbackNetworking.CLIENT_LOGIN.put(VersionHandshake.CHANNEL, (c, handler, buf, listeners) -> {
            class_2540 answer = PacketByteBufs.create();
            writer.accept(answer);
            return CompletableFuture.completedFuture(answer);
        });
        try {
            // The join must fail; the exception's message carries the reason the login was refused
            // for.
            return assertThrows(IllegalStateException.class, () -> client.joinPlayer("Steve")).getMessage();
        } finally {
            // Restoring in finally keeps a failed assertion from leaving the client unable to pass
            // the handshake.
            LoopbackNetworking.CLIENT_LOGIN.put(VersionHandshake.CHANNEL, own);
        }
    }

    private static List<String> names(class_310 client) {
        // Names are read on the server side, one per joined player's profile, in list order.
        return client.method_1576().method_3760().method_14571().stream().map(player -> player.method_7334().getName()).toList();
    }
}
