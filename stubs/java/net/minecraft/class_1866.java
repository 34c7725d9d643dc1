/* Stand-in for Minecraft 1.20.4's net.minecraft.recipe.SpecialRecipeSerializer (intermediary class_1866). */
package net.minecraft;

import com.google.gson.JsonObject;

public class class_1866<T extends class_3955> implements class_1865<T> {
    private final class_7709<T> factory;

    public class_1866(class_7709<T> factory) {
        this.factory = factory;
    }

    /**
     * The game decodes these recipes with a codec, not this JSON method.
     */
    @Override
    public T read(class_2960 id, JsonObject json) {
        return factory.create(class_7710.byId(json.has("category") ? json.get("category").getAsString() : "misc"));
    }

    @FunctionalInterface
    public interface class_7709<T extends class_3955> {
        T create(class_7710 category);
    }
}
