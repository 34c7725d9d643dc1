/* Stand-in for Tech Reborn's techreborn.init.ModRecipes: the recipe types of Tech Reborn's machines, read from recipe files of the same "type". */
package techreborn.init;

import net.minecraft.class_2960;

import reborncore.common.crafting.RebornRecipe;
import reborncore.common.crafting.RebornRecipeType;

import techreborn.api.recipe.recipes.FluidReplicatorRecipe;
import techreborn.api.recipe.recipes.FusionReactorRecipe;
import techreborn.api.recipe.recipes.IndustrialGrinderRecipe;
import techreborn.api.recipe.recipes.IndustrialSawmillRecipe;

/**
 * Tech Reborn has more recipe types than these, such as the rolling machine's; only the types
 * listed here exist in this stub.
 */
public final class ModRecipes {
	public static final RebornRecipeType<RebornRecipe> ALLOY_SMELTER = plain("alloy_smelter");
	public static final RebornRecipeType<RebornRecipe> ASSEMBLING_MACHINE = plain("assembling_machine");
	public static final RebornRecipeType<RebornRecipe> BLAST_FURNACE = plain("blast_furnace");
	public static final RebornRecipeType<RebornRecipe> CENTRIFUGE = plain("centrifuge");
	public static final RebornRecipeType<RebornRecipe> CHEMICAL_REACTOR = plain("chemical_reactor");
	public static final RebornRecipeType<RebornRecipe> COMPRESSOR = plain("compressor");
	public static final RebornRecipeType<RebornRecipe> DISTILLATION_TOWER = plain("distillation_tower");
	public static final RebornRecipeType<RebornRecipe> EXTRACTOR = plain("extractor");
	public static final RebornRecipeType<RebornRecipe> GRINDER = plain("grinder");
	public static final RebornRecipeType<RebornRecipe> IMPLOSION_COMPRESSOR = plain("implosion_compressor");
	public static final RebornRecipeType<RebornRecipe> INDUSTRIAL_ELECTROLYZER = plain("industrial_electrolyzer");
	public static final RebornRecipeType<IndustrialGrinderRecipe> INDUSTRIAL_GRINDER =
			RebornRecipeType.register(new class_2960("techreborn", "industrial_grinder"), IndustrialGrinderRecipe::read);
	public static final RebornRecipeType<IndustrialSawmillRecipe> INDUSTRIAL_SAWMILL =
			RebornRecipeType.register(new class_2960("techreborn", "industrial_sawmill"), IndustrialSawmillRecipe::read);
	public static final RebornRecipeType<RebornRecipe> RECYCLER = plain("recycler");
	public static final RebornRecipeType<RebornRecipe> VACUUM_FREEZER = plain("vacuum_freezer");
	public static final RebornRecipeType<FluidReplicatorRecipe> FLUID_REPLICATOR =
			RebornRecipeType.register(new class_2960("techreborn", "fluid_replicator"), FluidReplicatorRecipe::read);
	public static final RebornRecipeType<FusionReactorRecipe> FUSION_REACTOR =
			RebornRecipeType.register(new class_2960("techreborn", "fusion_reactor"), FusionReactorRecipe::read);

	private ModRecipes() {
	}

	/** Loads this class, and so registers the recipe types; called when Tech Reborn initialises. */
	public static void init() {
	}

	private static RebornRecipeType<RebornRecipe> plain(String name) {
		return RebornRecipeType.register(new class_2960("techreborn", name), RebornRecipe::read);
	}
}
