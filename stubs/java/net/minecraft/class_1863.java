/* Stand-in for Minecraft 1.20.4's net.minecraft.recipe.RecipeManager (intermediary class_1863): the recipes read from the data files. */
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_1863 {
    private static final Logger LOGGER = LoggerFactory.getLogger("RecipeManager");
    private Map<class_2960, class_8786<?>> recipes = Map.of();

    /** Reads every recipe file; a file that fails to read is logged and skipped, as vanilla does. */
    public void apply(Map<class_2960, JsonObject> files) {
        Map<class_2960, class_8786<?>> loaded = new LinkedHashMap<>();
        for (Map.Entry<class_2960, JsonObject> file : files.entrySet()) {
            try {
                loaded.put(file.getKey(), method_17720(file.getKey(), file.getValue()));
            } catch (RuntimeException e) {
                LOGGER.error("Parsing error loading recipe {}", file.getKey(), e);
            }
        }
        this.recipes = loaded;
        LOGGER.info("Loaded {} recipes", loaded.size());
    }

    /** Host: takes the given recipes, as the client's manager takes those the server synchronizes at join. */
    public void setRecipes(Collection<class_8786<?>> entries) {
        Map<class_2960, class_8786<?>> copied = new LinkedHashMap<>();
        for (class_8786<?> entry : entries) copied.put(entry.comp_1932(), entry);
        this.recipes = copied;
    }

    public static class_8786<?> method_17720(class_2960 id, JsonObject json) {
        if (!json.has("type")) throw new JsonParseException("Recipe " + id + " has no type");
        class_2960 type = new class_2960(json.get("type").getAsString());
        if (!class_7923.field_41189.method_10250(type)) throw new JsonParseException("Unknown recipe serializer " + type);
        return new class_8786<>(id, class_7923.field_41189.method_10223(type).read(id, json));
    }

    public Optional<class_8786<?>> method_8130(class_2960 id) {
        return Optional.ofNullable(recipes.get(id));
    }

    public Collection<class_8786<?>> method_8126() {
        return recipes.values();
    }

    @SuppressWarnings("unchecked")
    public <C extends class_1263, T extends class_1860<C>> List<class_8786<T>> method_30027(class_3956<T> type) {
        List<class_8786<T>> list = new ArrayList<>();
        for (class_8786<?> entry : recipes.values()) {
            if (entry.comp_1933().method_17716() == type) list.add((class_8786<T>) entry);
        }
        return list;
    }
}
