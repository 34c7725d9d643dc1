/* Stand-in for Alloy Forgery's main class wraith.alloyforgery.AlloyForgery: registers the forge, its recipe type and its fuels at boot. */
package wraith.alloyforgery;

import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1865;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_3956;
import net.minecraft.class_4970;
import net.minecraft.class_7923;

import com.google.gson.JsonObject;

import wraith.alloyforgery.block.ForgeControllerBlock;
import wraith.alloyforgery.block.ForgeControllerBlockEntity;
import wraith.alloyforgery.forges.ForgeDefinition;
import wraith.alloyforgery.forges.ForgeFuelRegistry;
import wraith.alloyforgery.forges.FuelDefinition;
import wraith.alloyforgery.recipe.AlloyForgeRecipe;

public class AlloyForgery implements ModInitializer {
	public static final String MOD_ID = "alloy_forgery";
	/** The one forge of the stand-in: tier 1, normal speed, room for three lava buckets, 200 ticks a smelt. */
	public static final ForgeDefinition FORGE_DEFINITION = new ForgeDefinition(1, 1.0F, 60_000, 200);
	public static final class_2248 FORGE_CONTROLLER = class_2378.method_10230(class_7923.field_41175, id("forge_controller"),
			new ForgeControllerBlock(class_4970.class_2251.method_9637()));
	public static final class_2591<ForgeControllerBlockEntity> FORGE_CONTROLLER_BLOCK_ENTITY = class_2378.method_10230(
			class_7923.field_41181, id("forge_controller"), new class_2591<>(ForgeControllerBlockEntity::new, Set.of(FORGE_CONTROLLER), null));
	public static final class_3956<AlloyForgeRecipe> FORGING = class_3956.method_17726(MOD_ID + ":forging");
	public static final class_1865<AlloyForgeRecipe> FORGING_SERIALIZER = class_2378.method_10230(class_7923.field_41189, id("forging"),
			new class_1865<AlloyForgeRecipe>() {
				@Override
				public AlloyForgeRecipe read(class_2960 recipeId, JsonObject json) {
					return AlloyForgeRecipe.read(recipeId, json);
				}
			});

	@Override
	public void onInitialize() {
		class_2378.method_10230(class_7923.field_41178, id("forge_controller"), new class_1747(FORGE_CONTROLLER, new class_1792.class_1793()));
		// The furnace burn times of the fuels the game has; a lava bucket leaves its bucket.
		registerFuel("coal", 1600, null);
		registerFuel("charcoal", 1600, null);
		registerFuel("lava_bucket", 20_000, "bucket");
	}

	/**
	 * The fuels are fixed in code here, while Alloy Forgery reads its fuels, like its forges, from
	 * data-pack files.
	 */
	private static void registerFuel(String item, int fuel, String returnItem) {
		class_2960 itemId = new class_2960("minecraft", item);
		if (class_7923.field_41178.method_10250(itemId)) {
			class_1792 returnType = returnItem == null ? null : class_7923.field_41178.method_10223(new class_2960("minecraft", returnItem));
			ForgeFuelRegistry.register(class_7923.field_41178.method_10223(itemId), new FuelDefinition(fuel, returnType));
		}
	}

	private static class_2960 id(String path) {
		return new class_2960(MOD_ID, path);
	}
}
