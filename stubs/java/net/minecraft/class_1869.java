/* Stand-in for Minecraft 1.20.4's net.minecraft.recipe.ShapedRecipe (intermediary class_1869): a pattern matched anywhere in the grid, mirrored or not. */
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.Map;

public class class_1869 implements class_3955 {
    private final class_7710 category;
    private final int width;
    private final int height;
    private final class_2371<class_1856> ingredients;
    private final class_1799 result;

    public class_1869(class_7710 category, int width, int height, class_2371<class_1856> ingredients, class_1799 result) {
        this.category = category;
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    static class_1869 read(class_2960 id, JsonObject json) {
        Map<String, class_1856> key = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("key").entrySet())
            key.put(entry.getKey(), class_1856.fromJson(entry.getValue()));
        // Unlike vanilla, the pattern is kept as written: blank edge rows and columns are not
        // trimmed, and neither the three by three limit nor key symbols the pattern never uses are
        // checked.
        var pattern = json.getAsJsonArray("pattern");
        int height = pattern.size();
        int width = height == 0 ? 0 : pattern.get(0).getAsString().length();
        class_2371<class_1856> ingredients = class_2371.method_10213(width * height, class_1856.field_9017);
        for (int row = 0; row < height; row++) {
            String line = pattern.get(row).getAsString();
            if (line.length() != width) throw new JsonParseException("Recipe " + id + ": pattern rows differ in width");
            for (int column = 0; column < width; column++) {
                String symbol = line.substring(column, column + 1);
                class_1856 ingredient = symbol.equals(" ") ? class_1856.field_9017 : key.get(symbol);
                if (ingredient == null) throw new JsonParseException("Recipe " + id + ": pattern uses undefined symbol '" + symbol + "'");
                ingredients.set(row * width + column, ingredient);
            }
        }
        return new class_1869(category(json), width, height, ingredients, readResult(json.get("result")));
    }

    static class_7710 category(JsonObject json) {
        return class_7710.byId(json.has("category") ? json.get("category").getAsString() : "misc");
    }

    /** A result as "id" or {"item": id, "count": n, "nbt": snbt}. */
    public static class_1799 readResult(JsonElement json) {
        if (json.isJsonPrimitive()) return new class_1799(class_1856.item(json.getAsString()));
        JsonObject object = json.getAsJsonObject();
        class_1799 stack = new class_1799(class_1856.item(object.get("item").getAsString()));
        if (object.has("count")) stack.method_7939(object.get("count").getAsInt());
        // Vanilla crafting results in this version carry no nbt, while this stub reads one, given
        // as an object or as an SNBT string.
        if (object.has("nbt")) {
            try {
                stack.method_7980(class_2522.method_10718(object.get("nbt").isJsonObject() ? object.get("nbt").toString() : object.get("nbt").getAsString()));
            } catch (Exception e) {
                throw new JsonParseException("Invalid result nbt: " + e.getMessage());
            }
        }
        return stack;
    }

    /** The pattern's width. */
    public int method_8150() {
        return width;
    }

    @Override
    public class_7710 method_45441() {
        return category;
    }

    @Override
    public boolean method_8115(class_8566 inventory, class_1937 world) {
        for (int x = 0; x <= inventory.method_17398() - width; x++) {
            for (int y = 0; y <= inventory.method_17397() - height; y++) {
                if (matchesAt(inventory, x, y, true) || matchesAt(inventory, x, y, false)) return true;
            }
        }
        return false;
    }

    private boolean matchesAt(class_8566 inventory, int offsetX, int offsetY, boolean mirrored) {
        for (int x = 0; x < inventory.method_17398(); x++) {
            for (int y = 0; y < inventory.method_17397(); y++) {
                int px = x - offsetX, py = y - offsetY;
                class_1856 ingredient = class_1856.field_9017;
                if (px >= 0 && py >= 0 && px < width && py < height)
                    ingredient = ingredients.get(mirrored ? width - px - 1 + py * width : px + py * width);
                if (!ingredient.method_8093(inventory.method_5438(x + y * inventory.method_17398()))) return false;
            }
        }
        return true;
    }

    @Override
    public class_1799 method_8116(class_8566 inventory, class_5455 registryManager) {
        return result.method_7972();
    }

    @Override
    public boolean method_8113(int width, int height) {
        return width >= this.width && height >= this.height;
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
        return class_1865.field_9035;
    }
}
