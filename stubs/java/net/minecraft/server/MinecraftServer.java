/*
 * Stand-in for Minecraft 1.20.4's net.minecraft.server.MinecraftServer: the three worlds, the
 * recipes, advancements and item tags read from the data files on the classpath, a task queue and the tick.
 * start(), tick(), stop(), save() and joinPlayer() are the host's operations; the game runs them
 * from its server thread. A level saved by save() starts a new server where the old one stopped.
 */
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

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
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_1792;
import net.minecraft.class_1863;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_2966;
import net.minecraft.class_2989;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;
import net.minecraft.class_5219;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MinecraftServer implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");

    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_1863 recipeManager = new class_1863();
    private final class_2989 advancementLoader = new class_2989();
    private final class_3324 playerManager;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_5219 saveProperties;
    private final class_2487 level;
    private int ticks;
    private boolean running;

    /** level: what save() wrote on a previous run, or an empty compound for a new world. */
    protected MinecraftServer(String levelName, class_2487 level) {
        this.saveProperties = () -> levelName;
        this.level = level;
        this.playerManager = new class_3324(level.method_10562("Players"));
    }

    /**
     * Starts the server as the game does: the data files are read, SERVER_STARTING fires, the
     * overworld, the nether and the end are created with their saved blocks and persistent
     * states, then SERVER_STARTED fires.
     */
    public void start() {
        class_2966.method_12851();
        recipeManager.apply(readData("recipes"));
        advancementLoader.apply(readData("advancements"));
        bindItemTags(readData("tags/items"));
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        for (class_5321<class_1937> key : List.of(class_1937.field_25179, class_1937.field_25180, class_1937.field_25181)) {
            class_2487 saved = level.method_10562("Worlds").method_10562(key.method_29177().toString());
            class_2487 data = saved.method_10562("Data");
            Map<String, class_2487> states = new LinkedHashMap<>();
            for (String id : data.method_10541()) states.put(id, data.method_10562(id));
            class_3218 world = new class_3218(this, key, states);
            world.load(saved.method_10554("Blocks", 10));
            worlds.put(key, world);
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

    /** Host: the level as the game writes it to disk: each world's blocks and persistent states, and the players' data. */
    public class_2487 save() {
        class_2487 saved = new class_2487();
        class_2487 worldsNbt = new class_2487();
        for (class_3218 world : worlds.values()) worldsNbt.method_10566(world.method_27983().method_29177().toString(), world.save());
        saved.method_10566("Worlds", worldsNbt);
        saved.method_10566("Players", playerManager.save());
        return saved;
    }

    /** Host: a player enters the overworld with its own connection handler; a client's join adds the login and the loopback to this. */
    public class_3222 joinPlayer(String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        class_3222 player = new class_3222(this, method_30002(), profile);
        new class_3244(player);
        playerManager.onPlayerConnect(player);
        return player;
    }

    /** Queues the task for the next tick, whichever thread asks. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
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

    /** Binds the item tags of the data files to the items, as reloading the data packs does. */
    private static void bindItemTags(Map<class_2960, JsonObject> files) {
        Map<class_6862<class_1792>, List<class_6880<class_1792>>> tags = new LinkedHashMap<>();
        for (class_2960 id : files.keySet()) itemTag(id, files, tags);
        tags.values().removeIf(Objects::isNull);
        class_7923.field_41178.method_40257(tags);
    }

    /**
     * The items of a tag file: item ids, "#"-prefixed tag ids, or {"id", "required"} objects. As
     * in the game, an optional entry that names nothing is left out, and a tag with a missing
     * required entry is not loaded (null).
     */
    @Nullable
    private static List<class_6880<class_1792>> itemTag(class_2960 id, Map<class_2960, JsonObject> files, Map<class_6862<class_1792>, List<class_6880<class_1792>>> tags) {
        class_6862<class_1792> key = class_6862.method_40092(class_7924.field_41197, id);
        if (tags.containsKey(key)) return tags.get(key);
        List<class_6880<class_1792>> items = new ArrayList<>();
        tags.put(key, items);
        for (JsonElement element : files.get(id).getAsJsonArray("values")) {
            JsonObject entry = element.isJsonObject() ? element.getAsJsonObject() : null;
            String name = entry == null ? element.getAsString() : entry.get("id").getAsString();
            boolean required = entry == null || !entry.has("required") || entry.get("required").getAsBoolean();
            class_2960 entryId = new class_2960(name.startsWith("#") ? name.substring(1) : name);
            List<class_6880<class_1792>> found = !name.startsWith("#") ? class_7923.field_41178.method_10250(entryId)
                    ? List.of(class_7923.field_41178.method_47983(class_7923.field_41178.method_10223(entryId))) : null
                    : files.containsKey(entryId) ? itemTag(entryId, files, tags) : null;
            if (found != null) {
                items.addAll(found);
            } else if (required) {
                LOGGER.error("Couldn't load tag {} as it is missing {}", id, name);
                tags.put(key, null);
                return null;
            }
        }
        return items;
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
