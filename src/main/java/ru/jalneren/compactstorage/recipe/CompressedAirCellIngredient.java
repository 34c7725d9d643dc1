/*
 * Provides a Fabric custom ingredient that matches only TRContent.CELL stacks whose fluid maps to
 * the id techreborn:compressed_air. It carries no data, so the shared INSTANCE stands for every
 * use and the serializer encodes nothing: the codec is a unit codec yielding INSTANCE, and read
 * ignores the buffer. getMatchingStacks builds one example cell holding that fluid.
 */
package ru.jalneren.compactstorage.recipe;

import com.mojang.serialization.Codec;

import java.util.List;

import net.fabricmc.fabric.api.recipe.v1.ingredient.CustomIngredient;
import net.fabricmc.fabric.api.recipe.v1.ingredient.CustomIngredientSerializer;
import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import ru.jalneren.compactstorage.CompactStorageMod;

import techreborn.init.TRContent;
import techreborn.items.DynamicCellItem;

public final class CompressedAirCellIngredient implements CustomIngredient {
	/**
	 * The private constructor leaves this as the only instance, so the serializer and the emptying
	 * recipe hand out this same object.
	 */
	public static final CompressedAirCellIngredient INSTANCE = new CompressedAirCellIngredient();
	private static final class_2960 COMPRESSED_AIR = new class_2960("techreborn", "compressed_air");
	public static final CustomIngredientSerializer<CompressedAirCellIngredient> SERIALIZER = new CustomIngredientSerializer<>() {
		@Override
		public class_2960 getIdentifier() {
			return CompactStorageMod.id("compressed_air_cell");
		}

		@Override
		public Codec<CompressedAirCellIngredient> getCodec(boolean allowEmpty) {
			return Codec.unit(INSTANCE);
		}

		@Override
		public CompressedAirCellIngredient read(class_2540 buf) {
			return INSTANCE;
		}

		@Override
		public void write(class_2540 buf, CompressedAirCellIngredient ingredient) {
		}
	};

	private CompressedAirCellIngredient() {
	}

	@Override
	public boolean test(class_1799 stack) {
		// The item is checked first, so getFluid runs only on cell stacks; the fluid is then
		// mapped through class_7923.field_41173.method_10221 and compared to COMPRESSED_AIR.
		return stack.method_31574(TRContent.CELL) && class_7923.field_41173.method_10221(TRContent.CELL.getFluid(stack)).equals(COMPRESSED_AIR);
	}

	@Override
	public List<class_1799> getMatchingStacks() {
		return List.of(DynamicCellItem.getCellWithFluid(class_7923.field_41173.method_10223(COMPRESSED_AIR), 1));
	}

	@Override
	public boolean requiresTesting() {
		// True makes Fabric call test on each stack instead of relying on getMatchingStacks alone,
		// which matters because a match depends on the cell's fluid, not only its item.
		return true;
	}

	@Override
	public CustomIngredientSerializer<?> getSerializer() {
		return SERIALIZER;
	}
}
