/* Stand-in for Minecraft 1.20.4's net.minecraft.recipe.RecipeSerializer (intermediary class_1865); recipe files are read from JSON by read(id, json). */
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.function.BiFunction;

public interface class_1865<T extends class_1860<?>> {
    class_1865<class_1869> field_9035 = register("crafting_shaped", class_1869::read);
    class_1865<class_1867> field_9031 = register("crafting_shapeless", class_1867::read);
    class_1865<class_3861> field_9042 = register("smelting", (id, json) -> new class_3861(
            class_1856.fromJson(json.get("ingredient")), class_1869.readResult(json.get("result")),
            json.has("experience") ? json.get("experience").getAsFloat() : 0.0F,
            json.has("cookingtime") ? json.get("cookingtime").getAsInt() : 200));

    /** Reads a recipe of this serializer's type from its data file. */
    default T read(class_2960 id, JsonObject json) {
        // Stub-only reading path: a serializer that does not override this rejects every file,
        // while vanilla serializers decode their files through a codec.
        throw new JsonParseException("Recipe " + id + ": its serializer reads no recipe files");
    }

    private static <T extends class_1860<?>> class_1865<T> register(String id, BiFunction<class_2960, JsonObject, T> reader) {
        return class_2378.method_10230(class_7923.field_41189, new class_2960("minecraft", id), new class_1865<T>() {
            @Override
            public T read(class_2960 recipeId, JsonObject json) {
                return reader.apply(recipeId, json);
            }
        });
    }
}
