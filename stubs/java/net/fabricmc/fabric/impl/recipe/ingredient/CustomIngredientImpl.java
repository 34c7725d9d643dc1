/* Stand-in for Fabric API's custom ingredient internals: the vanilla Ingredient wrapping a CustomIngredient, the registered serializers, and the reading of "fabric:type" ingredients. */
package net.fabricmc.fabric.impl.recipe.ingredient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.recipe.v1.ingredient.CustomIngredient;
import net.fabricmc.fabric.api.recipe.v1.ingredient.CustomIngredientSerializer;
import net.minecraft.class_1799;
import net.minecraft.class_1856;
import net.minecraft.class_2960;

public final class CustomIngredientImpl extends class_1856 {
	public static final Map<class_2960, CustomIngredientSerializer<?>> REGISTERED_SERIALIZERS = new ConcurrentHashMap<>();

	public CustomIngredientImpl(CustomIngredient customIngredient) {
		// One entry whose stacks and matching are the custom ingredient's.
		super(List.of(new class_1856.class_1859() {
			@Override
			public Collection<class_1799> method_8108() {
				return customIngredient.getMatchingStacks();
			}

			@Override
			public boolean matches(class_1799 stack) {
				return customIngredient.test(stack);
			}
		}));
	}

	/** Reads {"fabric:type": id, ...} through the codec of the serializer registered under the id. */
	public static class_1856 fromJson(JsonObject json) {
		class_2960 type = new class_2960(json.get("fabric:type").getAsString());
		CustomIngredientSerializer<?> serializer = REGISTERED_SERIALIZERS.get(type);
		if (serializer == null) throw new JsonParseException("Unknown custom ingredient type: " + type);
		JsonObject fields = json.deepCopy();
		fields.remove("fabric:type");
		return serializer.getCodec(false).parse(fields).toVanilla();
	}
}
