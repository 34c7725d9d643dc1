/* Stand-in for RebornCore's reborncore.common.crafting.RebornRecipeType: a machine's recipe type, which is also the serializer reading its recipe files. */
package reborncore.common.crafting;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.class_1865;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3956;
import net.minecraft.class_7923;
import net.minecraft.class_8786;

public class RebornRecipeType<R extends RebornRecipe> implements class_3956<R>, class_1865<R> {
	private final class_2960 name;
	private final RecipeReader<R> reader;

	public RebornRecipeType(class_2960 name, RecipeReader<R> reader) {
		this.name = name;
		this.reader = reader;
	}

	/** Creates the type and registers it as the serializer of recipe files whose "type" is its name. */
	public static <R extends RebornRecipe> RebornRecipeType<R> register(class_2960 name, RecipeReader<R> reader) {
		return class_2378.method_10230(class_7923.field_41189, name, new RebornRecipeType<>(name, reader));
	}

	@Override
	public R read(class_2960 id, JsonObject json) {
		return reader.read(this, id, json);
	}

	/** The loaded recipes of this type. */
	public List<class_8786<R>> getRecipeEntries(class_1937 world) {
		return world.method_8433().method_30027(this);
	}

	@Override
	public String toString() {
		return name.toString();
	}

	@FunctionalInterface
	public interface RecipeReader<R extends RebornRecipe> {
		R read(RebornRecipeType<R> type, class_2960 id, JsonObject json);
	}
}
