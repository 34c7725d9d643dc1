/*
 * Defines a recipe that matches exactly one stack passing CompressedAirCellIngredient anywhere in
 * the grid and yields one empty cell from DynamicCellItem.getEmptyCell(1). method_8115 does the
 * matching, method_8116 and method_8110 give the same one-cell result, and method_8117 exposes the
 * single ingredient through toVanilla().
 */
package ru.jalneren.compactstorage.recipe;

import net.minecraft.class_1799;
import net.minecraft.class_1852;
import net.minecraft.class_1856;
import net.minecraft.class_1865;
import net.minecraft.class_1937;
import net.minecraft.class_2371;
import net.minecraft.class_5455;
import net.minecraft.class_7710;
import net.minecraft.class_8566;

import ru.jalneren.compactstorage.CompactStorageMod;

import techreborn.items.DynamicCellItem;

public final class CompressedAirCellEmptyingRecipe extends class_1852 {
	public CompressedAirCellEmptyingRecipe(class_7710 category) {
		super(category);
	}

	/**
	 * Slots where method_7960 is true are skipped. The first other stack must pass the ingredient
	 * test and sets found; a second one, or any stack failing the test, returns false at once. An
	 * all-empty grid ends with found still false.
	 */
	public boolean method_8115(class_8566 inventory, class_1937 world) {
		boolean found = false;

		for (int slot = 0; slot < inventory.method_5439(); slot++) {
			class_1799 stack = inventory.method_5438(slot);
			if (stack.method_7960()) {
				continue;
			}

			if (found || !CompressedAirCellIngredient.INSTANCE.test(stack)) {
				return false;
			}

			found = true;
		}

		return found;
	}

	public class_1799 method_8116(class_8566 inventory, class_5455 registryManager) {
		return DynamicCellItem.getEmptyCell(1);
	}

	@Override
	public boolean method_8113(int width, int height) {
		// Any grid with at least one cell fits, e.g. 1x1 gives 1 and passes; only a zero-area grid
		// is refused.
		return width * height >= 1;
	}

	@Override
	public class_1799 method_8110(class_5455 registryManager) {
		return DynamicCellItem.getEmptyCell(1);
	}

	@Override
	public class_2371<class_1856> method_8117() {
		class_2371<class_1856> ingredients = class_2371.method_10211();
		ingredients.add(CompressedAirCellIngredient.INSTANCE.toVanilla());
		return ingredients;
	}

	@Override
	public class_1865<?> method_8119() {
		return CompactStorageMod.COMPRESSED_AIR_CELL_EMPTYING_SERIALIZER;
	}
}
