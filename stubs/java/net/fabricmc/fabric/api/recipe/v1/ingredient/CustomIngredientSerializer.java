/* Stand-in for Fabric API's net.fabricmc.fabric.api.recipe.v1.ingredient.CustomIngredientSerializer: reads "fabric:type" ingredients. */
package net.fabricmc.fabric.api.recipe.v1.ingredient;

import com.mojang.serialization.Codec;

import net.fabricmc.fabric.impl.recipe.ingredient.CustomIngredientImpl;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

public interface CustomIngredientSerializer<T extends CustomIngredient> {
	/** Registers under getIdentifier(); an id may be registered once. */
	static void register(CustomIngredientSerializer<?> serializer) {
		if (CustomIngredientImpl.REGISTERED_SERIALIZERS.putIfAbsent(serializer.getIdentifier(), serializer) != null) {
			throw new IllegalArgumentException("CustomIngredientSerializer with id " + serializer.getIdentifier() + " already registered.");
		}
	}

	/** The serializer registered under the id (the value of an ingredient's "fabric:type"), or null. */
	static @Nullable CustomIngredientSerializer<?> get(class_2960 identifier) {
		return CustomIngredientImpl.REGISTERED_SERIALIZERS.get(identifier);
	}

	class_2960 getIdentifier();

	/** The codec of the ingredient's JSON object, without its "fabric:type" key. */
	Codec<T> getCodec(boolean allowEmpty);

	T read(class_2540 buf);

	void write(class_2540 buf, T ingredient);
}
