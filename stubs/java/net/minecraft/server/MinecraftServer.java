/*
 * Stand-in for Minecraft 1.20.4's net.minecraft.server.MinecraftServer: the three worlds, the
 * recipes and advancements read from the data files on the classpath, a task queue and the tick.
 * start(), tick() and stop() are the host's operations; the game runs them from its server thread.
 */
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_1863;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_2966;
import net.minecraft.class_2989;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5219;
import net.minecraft.class_5321;
import net.minecraft.class_5455;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MinecraftServer implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");

    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_1863 recipeManager = new class_1863();
    private final class_2989 advancementLoader = new class_2989();
    private final class_3324 playerManager = new class_3324();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_5219 saveProperties;
    private int ticks;
    private boolean running;

    protected MinecraftServer(String levelName) {
        this.saveProperties = () -> levelName;
    }

    /**
     * Starts the server as the game does: the data files are read, SERVER_STARTING fires, the
     * overworld, the nether and the end are created, then SERVER_STARTED fires.
     */
    public void start() {
        class_2966.method_12851();
        recipeManager.apply(readData("recipes"));
        advancementLoader.apply(readData("advancements"));
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        for (class_5321<class_1937> key : List.of(class_1937.field_25179, class_1937.field_25180, class_1937.field_25181)) {
            worlds.put(key, new class_3218(this, key, Map.of()));
        }
        running = true;
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** One server tick: the queued tasks, then each world. */
    public void tick() {
        ticks++;
        for (int count = tasks.size(); count > 0; count--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            task.run();
        }
        for (class_3218 world : worlds.values()) world.method_18765(() -> true);
    }

    /** Stops as the game does: SERVER_STOPPING, the players leave, the worlds close, SERVER_STOPPED. */
    public void stop() {
        if (!running) return;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (var player : List.copyOf(playerManager.method_14571())) playerManager.method_14611(player);
        running = false;
        for (class_3218 world : worlds.values()) world.close();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /** Queues the task for the next tick, whichever thread asks. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean method_3806() {
        return running;
    }

    public int method_3780() {
        return ticks;
    }

    public Iterable<class_3218> method_3738() {
        return Collections.unmodifiableCollection(worlds.values());
    }

    @Nullable
    public class_3218 method_3847(class_5321<class_1937> key) {
        return worlds.get(key);
    }

    public class_3218 method_30002() {
        return worlds.get(class_1937.field_25179);
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_1863 method_3772() {
        return recipeManager;
    }

    public class_2989 method_3851() {
        return advancementLoader;
    }

    public class_5219 method_27728() {
        return saveProperties;
    }

    public class_5455 method_30611() {
        return class_5455.field_40585;
    }

    /** Every data/<namespace>/<kind>/**.json on the classpath, by id (namespace:path without .json). */
    private static Map<class_2960, JsonObject> readData(String kind) {
        Map<class_2960, JsonObject> files = new LinkedHashMap<>();
        try {
            for (URL root : Collections.list(MinecraftServer.class.getClassLoader().getResources("data"))) {
                if (root.getProtocol().equals("jar")) {
                    try (FileSystem jar = FileSystems.newFileSystem(Path.of(new URI(root.getPath().substring(0, root.getPath().indexOf('!')))))) {
                        readData(jar.getPath("/data"), kind, files);
                    }
                } else {
                    readData(Path.of(root.toURI()), kind, files);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the data files", e);
        }
        return files;
    }

    private static void readData(Path data, String kind, Map<class_2960, JsonObject> files) throws IOException {
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path namespace : namespaces.toList()) {
                Path folder = namespace.resolve(kind);
                if (!Files.isDirectory(folder)) continue;
                List<Path> jsons = new ArrayList<>();
                try (Stream<Path> walk = Files.walk(folder)) {
                    walk.filter(path -> path.toString().endsWith(".json")).sorted().forEach(jsons::add);
                }
                for (Path json : jsons) {
                    String path = folder.relativize(json).toString().replace('\\', '/');
                    class_2960 id = new class_2960(namespace.getFileName().toString().replace("/", ""), path.substring(0, path.length() - 5));
                    try (InputStream in = Files.newInputStream(json)) {
                        files.putIfAbsent(id, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
                    } catch (RuntimeException e) {
                        LOGGER.error("Couldn't parse data file {} from {}", id, json, e);
                    }
                }
            }
        }
    }
}
