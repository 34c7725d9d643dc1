/* Stand-in for Alloy Forgery's wraith.alloyforgery.recipe.AlloyForgeRecipe: a forge recipe with counted inputs, a minimum forge tier and a fuel cost per tick. */
package wraith.alloyforgery.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_1856;
import net.minecraft.class_1860;
import net.minecraft.class_1865;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_3956;
import net.minecraft.class_5455;
import net.minecraft.class_7923;

import wraith.alloyforgery.AlloyForgery;

public class AlloyForgeRecipe implements class_1860<class_1263> {
	private final Map<class_1856, Integer> inputs;
	private final class_1799 output;
	/** Other results from a forge tier up, keyed by that tier. */
	private final TreeMap<Integer, class_1799> tierOverrides;
	private final int minForgeTier;
	private final int fuelPerTick;

	public AlloyForgeRecipe(Map<class_1856, Integer> inputs, class_1799 output, TreeMap<Integer, class_1799> tierOverrides, int minForgeTier,
			int fuelPerTick) {
		this.inputs = Collections.unmodifiableMap(new LinkedHashMap<>(inputs));
		this.output = output;
		this.tierOverrides = tierOverrides;
		this.minForgeTier = minForgeTier;
		this.fuelPerTick = fuelPerTick;
	}

	/**
	 * {"inputs": [{"item"|"tag": id, "count": n}], "output": {"item": id, "count": n},
	 * "overrides": {"tier": {"item": id, "count": n}}, "min_forge_tier": n, "fuel_per_tick": n}.
	 */
	public static AlloyForgeRecipe read(class_2960 id, JsonObject json) {
		Map<class_1856, Integer> inputs = new LinkedHashMap<>();
		for (JsonElement element : json.getAsJsonArray("inputs")) {
			JsonObject input = element.getAsJsonObject();
			inputs.put(class_1856.fromJson(input), input.has("count") ? input.get("count").getAsInt() : 1);
		}
		TreeMap<Integer, class_1799> overrides = new TreeMap<>();
		if (json.has("overrides")) {
			for (Map.Entry<String, JsonElement> override : json.getAsJsonObject("overrides").entrySet()) {
				overrides.put(Integer.parseInt(override.getKey()), readStack(override.getValue().getAsJsonObject()));
			}
		}
		return new AlloyForgeRecipe(inputs, readStack(json.getAsJsonObject("output")), overrides,
				json.has("min_forge_tier") ? json.get("min_forge_tier").getAsInt() : 1, json.get("fuel_per_tick").getAsInt());
	}

	private static class_1799 readStack(JsonObject json) {
		class_2960 item = new class_2960(json.get("item").getAsString());
		if (!class_7923.field_41178.method_10250(item)) {
			throw new JsonParseException("Unknown item '" + item + "'");
		}
		return new class_1799(class_7923.field_41178.method_10223(item), json.has("count") ? json.get("count").getAsInt() : 1);
	}

	public Map<class_1856, Integer> getIngredientsMap() {
		return inputs;
	}

	/** The result a forge of this tier makes: the override of the highest tier it reaches, else the output. */
	public class_1799 getResult(int forgeTier) {
		Map.Entry<Integer, class_1799> override = tierOverrides.floorEntry(forgeTier);
		return (override == null ? output : override.getValue()).method_7972();
	}

	public int getMinForgeTier() {
		return minForgeTier;
	}

	public int getFuelPerTick() {
		return fuelPerTick;
	}

	/** Every input is met by the count of matching items across the inventory. */
	@Override
	public boolean method_8115(class_1263 inventory, class_1937 world) {
		for (Map.Entry<class_1856, Integer> input : inputs.entrySet()) {
			int found = 0;
			for (int slot = 0; slot < inventory.method_5439(); slot++) {
				class_1799 stack = inventory.method_5438(slot);
				if (input.getKey().method_8093(stack)) {
					found += stack.method_7947();
				}
			}
			if (found < input.getValue()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public class_1799 method_8116(class_1263 inventory, class_5455 registryManager) {
		return output.method_7972();
	}

	/** Forge recipes do not fit a crafting grid. */
	@Override
	public boolean method_8113(int width, int height) {
		return false;
	}

	@Override
	public class_1799 method_8110(class_5455 registryManager) {
		return output.method_7972();
	}

	@Override
	public class_1865<?> method_8119() {
		return AlloyForgery.FORGING_SERIALIZER;
	}

	@Override
	public class_3956<?> method_17716() {
		return AlloyForgery.FORGING;
	}
}
