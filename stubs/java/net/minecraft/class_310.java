/* Stand-in for Minecraft 1.20.4's net.minecraft.client.MinecraftClient (intermediary class_310): the one client of the stand-in host, with its world, player, screen and queued work, and the host's start and stop of the integrated server. There is no window: screens are laid out in a scaled 960x540 window (1920x1080 at GUI scale 2). */
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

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

    /** Host: starts the integrated server, as choosing a singleplayer world does. */
    public void startIntegratedServer() {
        server = new class_1132(this);
        server.start();
    }

    /** Host: stops the integrated server and leaves the world. */
    public void stopIntegratedServer() {
        if (server == null) return;
        method_1507(null);
        server.stop();
        server = null;
        field_1687 = null;
        field_1724 = null;
        field_1761 = null;
    }
}
