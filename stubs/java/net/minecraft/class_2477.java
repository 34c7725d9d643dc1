/* Stand-in for Minecraft 1.20.4's net.minecraft.util.Language (intermediary class_2477): English from the mod's en_us.json on the classpath. */
package net.minecraft;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class class_2477 {
    private static final String[] FILES = {"assets/minecraft/lang/en_us.json", "assets/ozzz_digital_storage/lang/en_us.json"};
    private static class_2477 instance;
    private final Map<String, String> translations;

    private class_2477(Map<String, String> translations) {
        this.translations = translations;
    }

    public static synchronized class_2477 method_10517() {
        if (instance == null) instance = new class_2477(load());
        return instance;
    }

    private static Map<String, String> load() {
        Map<String, String> translations = new HashMap<>();
        try {
            for (String file : FILES) {
                Enumeration<URL> urls = class_2477.class.getClassLoader().getResources(file);
                while (urls.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                            // Keeps each string raw and merges every copy of both files, later
                            // keys winning; the game's default instance reads only the vanilla
                            // file and turns %d and %f placeholders into %s.
                            translations.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't read the language files", e);
        }
        return translations;
    }

    /** The translation, or the key itself when there is none. */
    public String method_4679(String key) {
        return translations.getOrDefault(key, key);
    }
}
