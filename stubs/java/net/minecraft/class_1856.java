/* Stand-in for Minecraft 1.20.4's net.minecraft.recipe.Ingredient (intermediary class_1856): items and item tags a recipe slot accepts. */
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.impl.recipe.ingredient.CustomIngredientImpl;

import org.jetbrains.annotations.Nullable;

public class class_1856 implements Predicate<class_1799> {
    public static final class_1856 field_9017 = new class_1856(List.of());
    private final List<class_1859> entries;
    @Nullable
    private class_1799[] matchingStacks;

    protected class_1856(List<? extends class_1859> entries) {
        this.entries = List.copyOf(entries);
    }

    /** An ingredient as a recipe file writes it: {"item": id}, {"tag": id}, a list of those, or a Fabric {"fabric:type": id}. */
    public static class_1856 fromJson(@Nullable JsonElement json) {
        if (json == null || json.isJsonNull()) throw new JsonParseException("Item cannot be null");
        // Fabric API reads its custom ingredients here.
        if (json.isJsonObject() && json.getAsJsonObject().has("fabric:type")) return CustomIngredientImpl.fromJson(json.getAsJsonObject());
        List<class_1859> entries = new ArrayList<>();
        // An empty array gives an empty ingredient here, which matches only empty stacks, while
        // vanilla rejects an empty item array.
        if (json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) entries.add(entry(element.getAsJsonObject()));
        } else {
            entries.add(entry(json.getAsJsonObject()));
        }
        return new class_1856(entries);
    }

    private static class_1859 entry(JsonObject json) {
        if (json.has("item") && json.has("tag")) throw new JsonParseException("An ingredient entry is either a tag or an item, not both");
        if (json.has("item")) return new class_1857(new class_1799(item(json.get("item").getAsString())));
        if (json.has("tag")) return new class_1858(class_6862.method_40092(class_7924.field_41197, new class_2960(json.get("tag").getAsString())));
        throw new JsonParseException("An ingredient entry needs either a tag or an item");
    }

    static class_1792 item(String id) {
        class_2960 identifier = new class_2960(id);
        if (!class_7923.field_41178.method_10250(identifier)) throw new JsonParseException("Unknown item '" + id + "'");
        return class_7923.field_41178.method_10223(identifier);
    }

    @Override
    public boolean test(@Nullable class_1799 stack) {
        return method_8093(stack);
    }

    public boolean method_8093(@Nullable class_1799 stack) {
        if (stack == null) return false;
        if (entries.isEmpty()) return stack.method_7960();
        for (class_1859 entry : entries) if (entry.matches(stack)) return true;
        return false;
    }

    public class_1799[] method_8105() {
        if (matchingStacks == null)
            matchingStacks = entries.stream().flatMap(entry -> entry.method_8108().stream()).toArray(class_1799[]::new);
        return matchingStacks;
    }

    public boolean method_8103() {
        return entries.isEmpty();
    }

    public interface class_1859 {
        Collection<class_1799> method_8108();

        boolean matches(class_1799 stack);
    }

    record class_1857(class_1799 stack) implements class_1859 {
        @Override
        public Collection<class_1799> method_8108() {
            return List.of(stack);
        }

        @Override
        public boolean matches(class_1799 stack) {
            return stack.method_31574(this.stack.method_7909());
        }
    }

    record class_1858(class_6862<class_1792> tag) implements class_1859 {
        @Override
        public Collection<class_1799> method_8108() {
            List<class_1799> stacks = new ArrayList<>();
            for (class_1792 item : class_7923.field_41178) {
                class_1799 stack = new class_1799(item);
                if (stack.method_31573(tag)) stacks.add(stack);
            }
            return stacks;
        }

        @Override
        public boolean matches(class_1799 stack) {
            return stack.method_31573(tag);
        }
    }
}
