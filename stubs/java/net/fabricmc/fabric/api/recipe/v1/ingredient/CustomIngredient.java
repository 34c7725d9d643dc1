/* Stand-in for Fabric API's net.fabricmc.fabric.api.recipe.v1.ingredient.CustomIngredient: an ingredient with its own matching rule. */
package net.fabricmc.fabric.api.recipe.v1.ingredient;

import java.util.List;

import net.fabricmc.fabric.impl.recipe.ingredient.CustomIngredientImpl;
import net.minecraft.class_1799;
import net.minecraft.class_1856;

public interface CustomIngredient {
	boolean test(class_1799 stack);

	/** The stacks shown for the ingredient. */
	List<class_1799> getMatchingStacks();

	/** False if getMatchingStacks alone tells what matches. */
	boolean requiresTesting();

	CustomIngredientSerializer<?> getSerializer();

	/** A vanilla Ingredient that tests and shows stacks through this one. */
	default class_1856 toVanilla() {
		return new CustomIngredientImpl(this);
	}
}
