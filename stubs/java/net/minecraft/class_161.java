/* Stand-in for Minecraft 1.20.4's net.minecraft.advancement.Advancement (intermediary class_161): its criteria and which of them must be met. */
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public record class_161(Set<String> criteria, List<List<String>> requirements) {
    /** Reads an advancement file; without "requirements" every criterion is needed. */
    public static class_161 fromJson(JsonObject json) {
        if (!json.has("criteria") || json.getAsJsonObject("criteria").size() == 0)
            throw new JsonParseException("Advancement criteria cannot be empty");
        Set<String> criteria = json.getAsJsonObject("criteria").keySet();
        List<List<String>> requirements = new ArrayList<>();
        if (json.has("requirements")) {
            for (JsonElement group : json.getAsJsonArray("requirements")) {
                List<String> names = new ArrayList<>();
                for (JsonElement name : group.getAsJsonArray()) names.add(name.getAsString());
                requirements.add(names);
            }
        } else {
            for (String name : criteria) requirements.add(List.of(name));
        }
        return new class_161(Set.copyOf(criteria), requirements);
    }
}
