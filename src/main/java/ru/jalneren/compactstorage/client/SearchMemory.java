/*
 * Remembers search box text on disk for each player, server, dimension, block position and tab.
 * The whole properties file is loaded once when the class initialises and rewritten in full on
 * every put, with entries capped at 512.
 */
package ru.jalneren.compactstorage.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2338;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class SearchMemory {
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("ozzz_digital_storage_search.properties");
    private static final Properties VALUES = new Properties();

    static {
        if (Files.isRegularFile(FILE)) {
            try (var input = Files.newInputStream(FILE)) {
                VALUES.load(input);
            } catch (IOException ignored) {
                // Read failures are ignored; the memory starts empty.
            }
        }
    }

    private SearchMemory() {}

    public static String get(class_2338 pos, String tab) {
        // Missing entries read as an empty string.
        return VALUES.getProperty(key(pos, tab), "");
    }

    public static void put(class_2338 pos, String tab, String value) {
        String key = key(pos, tab);
        // Storing null or empty text deletes the entry instead of saving a blank.
        if (value == null || value.isEmpty()) VALUES.remove(key);
        else VALUES.setProperty(key, value);
        if (VALUES.size() > 512) {
            var iterator = VALUES.keySet().iterator();
            // Above 512 entries, other keys are removed in the table's iteration order, which is
            // not insertion order, until the size fits; the key just written is always kept.
            while (VALUES.size() > 512 && iterator.hasNext()) {
                Object candidate = iterator.next();
                if (!key.equals(candidate)) iterator.remove();
            }
        }
        try {
            Files.createDirectories(FILE.getParent());
            try (var output = Files.newOutputStream(FILE)) {
                VALUES.store(output, "Ozzz Digital Storage per-player search memory");
            }
        } catch (IOException ignored) {
            // Write failures are ignored; the values stay in memory.
        }
    }

    private static String key(class_2338 pos, String tab) {
        var client = class_310.method_1551();
        String player = client.field_1724 == null ? "unknown" : client.field_1724.method_5845();
        // The server part is the multiplayer address, else the integrated server's level name
        // prefixed with singleplayer:, else local.
        String server = client.method_1558() != null ? client.method_1558().field_3761
                : client.method_1576() != null ? "singleplayer:" + client.method_1576().method_27728().method_150() : "local";
        String dimension = client.field_1687 == null ? "unknown" : client.field_1687.method_27983().method_29177().toString();
        // A key looks like playerUuid|address|minecraft:overworld|packedPos|tab, with the block
        // position packed into a single long.
        return player + "|" + server + "|" + dimension + "|" + pos.method_10063() + "|" + tab;
    }
}
