/* Stand-in for Minecraft 1.20.4's net.minecraft.client.MinecraftClient (intermediary class_310): the one client of the stand-in host, with its world, player, screen and queued work, and the host's start, join, leave, tick, restart and stop of the integrated server. There is no window: screens are laid out in a scaled 960x540 window (1920x1080 at GUI scale 2). */
package net.minecraft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.impl.networking.LoopbackNetworking;

import org.jetbrains.annotations.Nullable;

public class class_310 implements Executor {
    private static final int SCALED_WIDTH = 960;
    private static final int SCALED_HEIGHT = 540;
    private static class_310 instance;

    @Nullable
    public class_638 field_1687;
    @Nullable
    public class_746 field_1724;
    @Nullable
    public class_437 field_1755;
    @Nullable
    public class_636 field_1761;
    public final class_309 field_1774 = new class_309();
    public final class_327 field_1772 = new class_327();
    private final class_776 blockRenderManager = new class_776();
    private final class_824 blockEntityRenderDispatcher = new class_824();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    @Nullable
    private class_1132 server;
    @Nullable
    private class_642 currentServerEntry;

    private class_310() {
    }

    public static synchronized class_310 method_1551() {
        if (instance == null) instance = new class_310();
        return instance;
    }

    public void method_1507(@Nullable class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, SCALED_WIDTH, SCALED_HEIGHT);
    }

    /** The multiplayer server entry; null while playing on the integrated server. */
    @Nullable
    public class_642 method_1558() {
        return currentServerEntry;
    }

    @Nullable
    public class_1132 method_1576() {
        return server;
    }

    public class_776 method_1541() {
        return blockRenderManager;
    }

    public class_824 method_31975() {
        return blockEntityRenderDispatcher;
    }

    /** Queues the task for the client's next tick. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host: one client tick: the queued tasks, then the open screen's tick. */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        if (field_1755 != null) field_1755.method_25393();
    }

    /** Host: draws the open screen into a new recording context, which it returns; null with no screen open. */
    @Nullable
    public class_332 renderScreen(int mouseX, int mouseY) {
        if (field_1755 == null) return null;
        class_332 context = new class_332(this);
        field_1755.method_25394(context, mouseX, mouseY, 0.0F);
        return context;
    }

    /** Host: starts the integrated server on a new world, as choosing a singleplayer world does. */
    public void startIntegratedServer() {
        startIntegratedServer(new class_2487());
    }

    private void startIntegratedServer(class_2487 level) {
        server = new class_1132(this, level);
        server.start();
    }

    /** Host: leaves the world and stops the integrated server. */
    public void stopIntegratedServer() {
        if (server == null) return;
        leave();
        method_1507(null);
        server.stop();
        server = null;
    }

    /**
     * Host: this client's player joins the integrated server as a game join does. The login
     * queries run first (the server ticks until they are answered; a refused login throws with
     * the server's reason); then the server player and the client's handler, world, player and
     * interaction manager are made and connected, the recipes and the loaded chunks are sent,
     * and one tick passes.
     */
    public class_746 joinPlayer(String name) {
        class_3248 loginHandler = new class_3248(server);
        LoopbackNetworking.Login login = new LoopbackNetworking.Login(server, loginHandler, this, new class_635());
        while (!login.tick() && !loginHandler.isDisconnected()) server.tick();
        if (loginHandler.isDisconnected()) throw new IllegalStateException(loginHandler.getDisconnectReason().getString());
        class_3222 player = server.joinPlayer(name);
        class_634 networkHandler = new class_634(this, server.method_30611());
        networkHandler.method_2877().setRecipes(server.method_3772().method_8126());
        field_1687 = new class_638(networkHandler, player.method_51469().method_27983());
        field_1724 = new class_746(this, field_1687, networkHandler, player.method_7334());
        field_1761 = new class_636(this, networkHandler);
        LoopbackNetworking.connect(player, player.field_13987, this, networkHandler);
        player.field_13987.sendChunks();
        tick(1);
        return field_1724;
    }

    /** Host: this client's player leaves the game: its screen closes, the connection ends, the server removes the player (keeping its data), and the client drops the world and what the server sent. */
    public void leave() {
        LoopbackNetworking.Connection connection = LoopbackNetworking.connectionOf(this);
        if (connection == null) return;
        method_1507(null);
        LoopbackNetworking.disconnect(connection.player());
        server.method_3760().method_14611(connection.player());
        tasks.clear();
        field_1687 = null;
        field_1724 = null;
        field_1761 = null;
    }

    /** Host: count game ticks, each the server's tick and then the client's. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
            tick();
        }
    }

    /**
     * Host: quits the world and opens it again, as restarting the game does: the player leaves,
     * the level is written as a gzip NBT file and the server stops, a new server reads the file
     * back, and the player who was playing joins again (null if none was).
     */
    @Nullable
    public class_746 restart() {
        String name = field_1724 == null ? null : field_1724.method_7334().getName();
        leave();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        class_2487 level;
        try {
            class_2507.method_10634(server.save(), file);
            stopIntegratedServer();
            level = class_2507.method_10629(new ByteArrayInputStream(file.toByteArray()), class_2505.method_53899(Long.MAX_VALUE));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        startIntegratedServer(level);
        return name == null ? null : joinPlayer(name);
    }
}
