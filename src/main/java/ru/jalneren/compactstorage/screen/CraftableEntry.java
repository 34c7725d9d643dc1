/*
 * Holds a recipe id, its output stack and a maxCrafts count as one immutable value.
 */
package ru.jalneren.compactstorage.screen;

import net.minecraft.class_1799;
import net.minecraft.class_2960;

public record CraftableEntry(
		class_2960 recipeId,
		class_1799 output,
		int maxCrafts
) {
}
