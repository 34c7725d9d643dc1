/* Stand-in for Minecraft 1.20.4's net.minecraft.server.ServerAdvancementLoader (intermediary class_2989): the advancements read from the data files. */
package net.minecraft;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_2989 {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerAdvancementLoader");
    private Map<class_2960, class_8779> advancements = Map.of();

    /** Reads every advancement file; one that fails to read is logged and skipped. */
    public void apply(Map<class_2960, JsonObject> files) {
        Map<class_2960, class_8779> loaded = new LinkedHashMap<>();
        files.forEach((id, json) -> {
            try {
                loaded.put(id, new class_8779(id, class_161.fromJson(json)));
            } catch (RuntimeException e) {
                LOGGER.error("Parsing error loading custom advancement {}: {}", id, e.getMessage());
            }
        });
        this.advancements = loaded;
    }

    @Nullable
    public class_8779 method_12896(class_2960 id) {
        return advancements.get(id);
    }
}
