/* Stand-in for Minecraft 1.20.4's net.minecraft.recipe.ShapelessRecipe (intermediary class_1867): each ingredient takes one grid stack, in any order. */
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class class_1867 implements class_3955 {
    private final class_7710 category;
    private final class_1799 result;
    private final class_2371<class_1856> ingredients;

    public class_1867(class_7710 category, class_1799 result, class_2371<class_1856> ingredients) {
        this.category = category;
        this.result = result;
        this.ingredients = ingredients;
    }

    static class_1867 read(class_2960 id, JsonObject json) {
        class_2371<class_1856> ingredients = class_2371.method_10211();
        for (JsonElement element : json.getAsJsonArray("ingredients")) {
            class_1856 ingredient = class_1856.fromJson(element);
            if (!ingredient.method_8103()) ingredients.add(ingredient);
        }
        // Neither an empty ingredient list nor more than nine ingredients is refused here, while
        // vanilla rejects both for shapeless recipes.
        return new class_1867(class_1869.category(json), class_1869.readResult(json.get("result")), ingredients);
    }

    @Override
    public class_7710 method_45441() {
        return category;
    }

    @Override
    public boolean method_8115(class_8566 inventory, class_1937 world) {
        List<class_1799> stacks = new ArrayList<>();
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            if (!inventory.method_5438(slot).method_7960()) stacks.add(inventory.method_5438(slot));
        }
        return stacks.size() == ingredients.size() && assign(stacks, 0, new boolean[ingredients.size()]);
    }

    /** Finds an ingredient for each stack, each ingredient used once. */
    private boolean assign(List<class_1799> stacks, int index, boolean[] used) {
        if (index == stacks.size()) return true;
        for (int i = 0; i < ingredients.size(); i++) {
            if (used[i] || !ingredients.get(i).method_8093(stacks.get(index))) continue;
            used[i] = true;
            if (assign(stacks, index + 1, used)) return true;
            used[i] = false;
        }
        return false;
    }

    @Override
    public class_1799 method_8116(class_8566 inventory, class_5455 registryManager) {
        return result.method_7972();
    }

    @Override
    public boolean method_8113(int width, int height) {
        return width * height >= ingredients.size();
    }

    @Override
    public class_1799 method_8110(class_5455 registryManager) {
        return result;
    }

    @Override
    public class_2371<class_1856> method_8117() {
        return ingredients;
    }

    @Override
    public class_1865<?> method_8119() {
        return class_1865.field_9031;
    }
}
