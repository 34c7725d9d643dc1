package ru.jalneren.compactstorage.block;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3913;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8786;

import org.jetbrains.annotations.Nullable;

import reborncore.common.blockentity.MachineBaseBlockEntity;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.item.MultiblockLinkCardItem;
import ru.jalneren.compactstorage.machine.IntegratedMachine;
import ru.jalneren.compactstorage.network.StorageNetworking;
import ru.jalneren.compactstorage.remote.RemoteStorageIndex;
import ru.jalneren.compactstorage.screen.MachineScreenHandler;
import ru.jalneren.compactstorage.screen.WorkbenchScreenHandler;

import team.reborn.energy.api.base.SimpleEnergyStorage;

/**
 * Block entity behind a storage block. It holds nine link-card slots, four upgrade slots per
 * integrated machine, separate queues for workbench crafting and machine processing, an energy
 * buffer, and per-output recipe preferences. Most state changes call method_5431 so they are
 * saved.
 */
public final class CompactStorageBlockEntity extends class_2586 implements ExtendedScreenHandlerFactory, class_1263 {
	private UUID constructionJob;

	/**
	 * Nine link-card slots. canInstallLinkCard keeps at most one card per linked machine.
	 */
	private final class_2371<class_1799> linkCards = class_2371.method_10213(9, class_1799.field_8037);
	private boolean hasWorkbench;
	private int integratedMachines;
	/**
	 * Four upgrade slots per machine, addressed as machine.index() * 4 + slot. For example, index
	 * 2 and slot 3 use entry 11.
	 */
	private final class_2371<class_1799> machineUpgrades = class_2371.method_10213(IntegratedMachine.values().length * 4, class_1799.field_8037);
	private final ArrayDeque<CraftingStep> craftingQueue = new ArrayDeque<>();
	private final ArrayDeque<CraftingStep> machineQueue = new ArrayDeque<>();
	private class_2561 craftingPauseReason = class_2561.method_43473();
	private class_2561 machinePauseReason = class_2561.method_43473();
	private long ticks;
	private long externalEnergyReceived;
	private long lastExternalEnergyPerSecond;
	/**
	 * Keyed by preferenceKey(output). A null machine in the value means the preferred recipe is a
	 * workbench recipe.
	 */
	private final LinkedHashMap<String, PreferredRecipe> recipePreferences = new LinkedHashMap<>();
	/**
	 * Snapshot sends are batched here and flushed at most once every 4 ticks by serverTick.
	 */
	private boolean contentsSyncPending;

	private record MachineRecipeDefinition(List<MachineIngredient> ingredients, List<class_1799> outputs,
			class_1799 displayOutput, int time, int power, @Nullable Object sourceRecipe) {
	}

	private record PreferredRecipe(@Nullable IntegratedMachine machine, class_2960 recipeId) {
	}

	/**
	 * Order per tick: register with the remote index and update the chunk ticket (server worlds
	 * only), count the tick, do the once-per-second energy step, advance both queues, then update
	 * sound, the ACTIVE state and the pending snapshot. Everything after the first block also runs
	 * on non-server worlds.
	 */
	public static void serverTick(class_1937 world, class_2338 pos, class_2680 state, CompactStorageBlockEntity blockEntity) {
		if (world instanceof class_3218 serverWorld) {
			RemoteStorageIndex.get(serverWorld).add(pos);
			blockEntity.updateInterdimensionalChunkTicket(serverWorld);
		}

		blockEntity.ticks++;
		if (blockEntity.constructionJob != null) blockEntity.validateConstructionOwner();

		// Every 20 ticks the external energy counter is copied into lastExternalEnergyPerSecond
		// and reset, so it holds what arrived in the last 20 ticks. Solar generation and energy
		// use are applied once per window, and the buffer is clamped to 0..1,000,000. For example,
		// 999,900 + 300 - 100 gives 1,000,000, and 50 + 0 - 200 gives 0.
		if (blockEntity.ticks % 20L == 0L) {
			blockEntity.lastExternalEnergyPerSecond = blockEntity.externalEnergyReceived;
			blockEntity.externalEnergyReceived = 0L;
			long next = blockEntity.energyStorage.amount + blockEntity.getSolarGeneration() - blockEntity.getEnergyUse();
			blockEntity.energyStorage.amount = Math.max(0L, Math.min(1000000L, next));
			blockEntity.method_5431();
			// Status is pushed to viewers only while the matching queue has work.
			if (!blockEntity.craftingQueue.isEmpty()) StorageNetworking.sendCraftingStatusToViewers(blockEntity);
			if (!blockEntity.machineQueue.isEmpty()) StorageNetworking.sendMachineStatusToViewers(blockEntity);
		}

		blockEntity.tickCrafting();
		blockEntity.tickMachine();

		// A queue counts as active while it has entries, even when paused. It counts as processing
		// only while its pause reason is empty.
		boolean active = !blockEntity.craftingQueue.isEmpty() || !blockEntity.machineQueue.isEmpty();
		boolean activelyProcessing = (!blockEntity.craftingQueue.isEmpty() && blockEntity.craftingPauseReason.getString().isEmpty()) || (!blockEntity.machineQueue.isEmpty() && blockEntity.machinePauseReason.getString().isEmpty());
		if (activelyProcessing && blockEntity.ticks % 60L == 0L) {
			world.method_8396(null, pos, CompactStorageMod.STORAGE_WORKING_SOUND, class_3419.field_15245, 2.0F, 1.35F);
		}
		// The state is written only when ACTIVE actually changes, not on every tick.
		if (state.method_11654(CompactStorageBlock.ACTIVE) != active) {
			world.method_8652(pos, state.method_11657(CompactStorageBlock.ACTIVE, active), 2);
		}
		if (blockEntity.contentsSyncPending && blockEntity.ticks % 4L == 0L) {
			// The flag is cleared before sending, so changes made during the send are picked up on
			// a later pass.
			blockEntity.contentsSyncPending = false;
			StorageNetworking.sendSnapshotsToViewers(blockEntity);
		}
	}

	public SimpleEnergyStorage getEnergyStorage() {
		return energyStorage;
	}

	public class_3913 getProperties() {
		return properties;
	}

	public boolean hasWorkbench() {
		return hasWorkbench;
	}

	/**
	 * Returns false when a workbench is already installed. Nothing here removes it again.
	 */
	public boolean installWorkbench() {
		if (hasWorkbench) return false;
		hasWorkbench = true;
		method_5431();
		return true;
	}

	public void openWorkbench(class_3222 player) {
		openWorkbench(player, false);
	}

	public void openWorkbench(class_3222 player, boolean openedWithBlackHole) {
		if (!hasWorkbench) return;

		CompactStorageBlockEntity storage = this;
		player.method_17355(new ExtendedScreenHandlerFactory() {
			@Override
			public void writeScreenOpeningData(class_3222 openingPlayer, class_2540 buf) {
				// The field order here (position, workbench flag, machine mask) must match the
				// reading side.
				buf.method_10807(CompactStorageBlockEntity.this.field_11867);
				buf.method_52964(hasWorkbench);
				buf.method_10804(getMachineMask());
			}

			@Override
			public class_2561 method_5476() {
				return class_2561.method_43471("gui.ozzz_digital_storage.workbench");
			}

			@Nullable
			@Override
			public class_1703 createMenu(int syncId, class_1661 inventory, class_1657 openingPlayer) {
				return new WorkbenchScreenHandler(syncId, inventory, storage, openedWithBlackHole);
			}
		});
	}

	/**
	 * A linked multiblock counts only while a link card for it is installed. Other machines depend
	 * on their bit in integratedMachines. Null gives false.
	 */
	public boolean hasMachine(IntegratedMachine machine) {
		if (machine == null) return false;
		return machine.isLinkedMultiblock() ? !getLinkedCard(machine).method_7960() : (integratedMachines & machine.bit()) != 0;
	}

	/**
	 * Linked machines also need status 1 (online). Built-in machines are operational whenever
	 * present.
	 */
	public boolean isMachineOperational(IntegratedMachine machine) {
		return hasMachine(machine)
				&& (!machine.isLinkedMultiblock() || getLinkedMachineStatus(machine) == 1);
	}

	/**
	 * Returns false for null or for a machine already present. That includes a linked multiblock
	 * that already has a card.
	 */
	public boolean addMachine(IntegratedMachine machine) {
		if (machine == null || hasMachine(machine)) return false;
		integratedMachines |= machine.bit();
		method_5431();
		return true;
	}

	public int getIntegratedMachines() {
		return getMachineMask();
	}

	/**
	 * Combines the built-in bits with the bits of linked multiblocks that have cards installed. A
	 * card for a non-linked machine adds nothing.
	 */
	public int getMachineMask() {
		int mask = integratedMachines;
		for (class_1799 stack : linkCards) {
			IntegratedMachine linked = MultiblockLinkCardItem.getMachine(stack);
			if (linked != null && linked.isLinkedMultiblock()) mask |= linked.bit();
		}
		return mask;
	}

	/**
	 * ignoredSlot lets a card be checked against every slot except its own. Passing a value
	 * outside 0..8 checks all slots.
	 */
	public boolean canInstallLinkCard(class_1799 stack, int ignoredSlot) {
		IntegratedMachine linked = MultiblockLinkCardItem.getMachine(stack);
		if (linked == null || !linked.isLinkedMultiblock()) return false;
		for (int slot = 0; slot < linkCards.size(); slot++)
			if (slot != ignoredSlot && MultiblockLinkCardItem.getMachine(linkCards.get(slot)) == linked) return false;
		return true;
	}

	/**
	 * Returns the first matching card, or the shared empty stack when there is none.
	 */
	public class_1799 getLinkedCard(IntegratedMachine machine) {
		if (machine == null || !machine.isLinkedMultiblock()) return class_1799.field_8037;
		for (class_1799 stack : linkCards)
			if (MultiblockLinkCardItem.getMachine(stack) == machine) return stack;
		return class_1799.field_8037;
	}

	/**
	 * Returns a block entity only on a server world, when the card holds both a dimension and a
	 * position, that dimension exists, the position check passes, and the machine accepts the
	 * block entity as its controller.
	 */
	@Nullable
	public class_2586 getLinkedController(IntegratedMachine machine) {
		if (!(field_11863 instanceof class_3218 storageWorld)) return null;
		class_1799 card = getLinkedCard(machine);
		class_2960 dimensionId = MultiblockLinkCardItem.getDimension(card);
		class_2338 controllerPos = MultiblockLinkCardItem.getPosition(card);
		if (dimensionId == null || controllerPos == null || storageWorld.method_8503() == null) return null;
		class_5321<class_1937> dimension = class_5321.method_29179(class_7924.field_41223, dimensionId);
		class_3218 controllerWorld = storageWorld.method_8503().method_3847(dimension);
		if (controllerWorld == null || !controllerWorld.method_22340(controllerPos)) return null;
		class_2586 blockEntity = controllerWorld.method_8321(controllerPos);
		return machine.isController(blockEntity) ? blockEntity : null;
	}

	// 0: no linked card, 1: online, 2: controller not reachable, 3: invalid link, 4: controller not operational
	public int getLinkedMachineStatus(IntegratedMachine machine) {
		if (machine == null || !machine.isLinkedMultiblock()) return 0;
		// The card is checked before the world, so a missing card reads 0 even on a non-server
		// world.
		if (getLinkedCard(machine).method_7960()) return 0;
		if (!(field_11863 instanceof class_3218 storageWorld) || storageWorld.method_8503() == null) return 2;
		class_1799 card = getLinkedCard(machine);
		class_2960 dimensionId = MultiblockLinkCardItem.getDimension(card);
		class_2338 controllerPos = MultiblockLinkCardItem.getPosition(card);
		if (dimensionId == null || controllerPos == null) return 3;
		class_3218 controllerWorld = storageWorld.method_8503().method_3847(class_5321.method_29179(class_7924.field_41223, dimensionId));
		if (controllerWorld == null || !controllerWorld.method_22340(controllerPos)) return 2;
		class_2586 controller = controllerWorld.method_8321(controllerPos);
		if (!machine.isController(controller)) return 3;
		return machine.isControllerOperational(controller) ? 1 : 4;
	}

	/**
	 * Non-linked machines read the local upgrade list. Linked machines read the controller's
	 * upgrade inventory, and get an empty stack when the controller is unreachable or the slot is
	 * beyond that inventory's size.
	 */
	public class_1799 getMachineUpgrade(IntegratedMachine machine, int slot) {
		if (machine == null || !machine.isLinkedMultiblock()) return machineUpgrades.get(machine.index() * 4 + slot);
		class_2586 controller = getLinkedController(machine);
		if (controller instanceof MachineBaseBlockEntity machineBlock && slot >= 0 && slot < machineBlock.getUpgradeInventory().method_5439())
			return machineBlock.getUpgradeInventory().method_5438(slot);
		return class_1799.field_8037;
	}

	public void setMachineUpgrade(IntegratedMachine machine, int slot, class_1799 stack) {
		if (machine == null || !machine.isLinkedMultiblock()) {
			machineUpgrades.set(machine.index() * 4 + slot, stack);
			method_5431();
			return;
		}
		// For linked machines the write goes into the controller's inventory, and the controller
		// is the one marked changed. Nothing happens when the controller is unreachable.
		class_2586 controller = getLinkedController(machine);
		if (controller instanceof MachineBaseBlockEntity machineBlock && slot >= 0 && slot < machineBlock.getUpgradeInventory().method_5439()) {
			machineBlock.getUpgradeInventory().method_5447(slot, stack);
			machineBlock.method_5431();
		}
	}

	public void openMachine(class_3222 player, IntegratedMachine machine) {
		openMachine(player, machine, false);
	}

	public void openMachine(class_3222 player, IntegratedMachine machine, boolean openedWithBlackHole) {
		if (!hasMachine(machine)) return;

		CompactStorageBlockEntity storage = this;
		player.method_17355(new ExtendedScreenHandlerFactory() {
			@Override
			public void writeScreenOpeningData(class_3222 openingPlayer, class_2540 buf) {
				// Unlike the workbench screen, this writes the machine index before the workbench
				// flag, and the reader must follow that order.
				buf.method_10807(CompactStorageBlockEntity.this.field_11867);
				buf.method_10804(machine.index());
				buf.method_52964(hasWorkbench);
				buf.method_10804(getMachineMask());
			}

			@Override
			public class_2561 method_5476() {
				return class_2561.method_43471(machine.translationKey());
			}

			@Nullable
			@Override
			public class_1703 createMenu(int syncId, class_1661 inventory, class_1657 openingPlayer) {
				return new MachineScreenHandler(syncId, inventory, storage, machine, openedWithBlackHole);
			}
		});
	}

	/**
	 * Skips recipes with no ingredients, an empty output, or that the planner cannot craft
	 * quickly. One entry is kept per output, in first-seen order. The -1 means no craft count was
	 * computed here.
	 */
	public List<CraftableRecipe> getCraftableRecipes(class_3222 player) {
		if (!hasWorkbench || field_11863 == null) return List.of();

		RecursiveCraftingPlanner planner = new RecursiveCraftingPlanner(player);
		LinkedHashMap<StackKey, CraftableRecipe> result = new LinkedHashMap<>();
		for (var entry : field_11863.method_8433().method_30027(class_3956.field_17545)) {
			class_1799 output = entry.comp_1933().method_8110(field_11863.method_30349());
			if (entry.comp_1933().method_8117().isEmpty() || output.method_7960() || !planner.canCraftQuickly(entry.comp_1932())) continue;
			StackKey outputKey = new StackKey(output);
			CraftableRecipe current = result.get(outputKey);
			// The first recipe per output is kept unless the output's preferred workbench recipe is this one.
			PreferredRecipe preferred = recipePreferences.get(preferenceKey(output));
			if (current != null && (preferred == null || preferred.machine() != null || !preferred.recipeId().equals(entry.comp_1932()))) continue;
			result.put(outputKey, new CraftableRecipe(entry, -1));
		}
		return List.copyOf(result.values());
	}

	public int getMaximumCrafts(class_3222 player, class_2960 recipeId) {
		return getCraftingLimit(player, recipeId).maximum();
	}

	public CraftingLimit getCraftingLimit(class_3222 player, class_2960 recipeId) {
		if (!hasWorkbench || field_11863 == null) return CraftingLimit.EMPTY;

		var entry = field_11863.method_8433().method_8130(recipeId).orElse(null);
		if (entry == null || !(entry.comp_1933() instanceof class_3955 recipe)) return CraftingLimit.EMPTY;

		var requestedOutput = recipe.method_8110(field_11863.method_30349());
		// When the output is set to come from a source preference, crafting is refused. The output
		// itself is reported as missing, with the recipe's output count.
		if (isSourcePreference(requestedOutput))
			return new CraftingLimit(0, List.of(new StoredEntry(requestedOutput.method_46651(1), requestedOutput.method_7947())), List.of());

		// The direct maximum from stored items is passed to the planner, which may raise it
		// through sub-crafts.
		int directMaximum = getDirectCraftingMaximum(recipe, player);
		var planner = new RecursiveCraftingPlanner(player);
		int maximum = planner.getMaxCrafts(recipeId, directMaximum);
		if (maximum > 0) return new CraftingLimit(maximum, List.of(), List.of());

		var explanation = planner.explainMissing(null, recipeId);
		return new CraftingLimit(0, explanation.missing(), explanation.materials());
	}

	/**
	 * The recipe lookup, the source-preference check, the direct maximum and the planner's
	 * construction all run on the calling thread. Only planning goes through submitPlanning, which
	 * falls back to EMPTY.
	 */
	public CompletableFuture<CraftingLimit> getCraftingLimitAsync(class_3222 player, class_2960 recipeId) {
		if (!hasWorkbench || field_11863 == null) return CompletableFuture.completedFuture(CraftingLimit.EMPTY);
		var entry = field_11863.method_8433().method_8130(recipeId).orElse(null);
		if (entry == null || !(entry.comp_1933() instanceof class_3955 recipe)) return CompletableFuture.completedFuture(CraftingLimit.EMPTY);

		var requestedOutput = recipe.method_8110(field_11863.method_30349()).method_7972();
		if (isSourcePreference(requestedOutput))
			return CompletableFuture.completedFuture(new CraftingLimit(0, List.of(new StoredEntry(requestedOutput.method_46651(1), requestedOutput.method_7947())), List.of()));
		int directMaximum = getDirectCraftingMaximum(recipe, player);
		var planner = new RecursiveCraftingPlanner(player);
		return submitPlanning(() -> {
			int maximum = planner.getMaxCrafts(recipeId, directMaximum);
			if (maximum > 0) return new CraftingLimit(maximum, List.of(), List.of());
			var explanation = planner.explainMissing(null, recipeId);
			return new CraftingLimit(0, explanation.missing(), explanation.materials());
		}, CraftingLimit.EMPTY);
	}

	public CraftingPreview getCraftingPreview(class_3222 player, class_2960 recipeId, int operations) {
		if (!hasWorkbench || field_11863 == null) return new CraftingPreview(List.of(), List.of(), 0L);
		// Operations are clamped to 1..1,000,000, so 0 becomes 1 and 5,000,000 becomes 1,000,000.
		return new RecursiveCraftingPlanner(player).createPreview(recipeId, Math.max(1, Math.min(1_000_000, operations)));
	}

	public CompletableFuture<CraftingPreview> getCraftingPreviewAsync(class_3222 player, class_2960 recipeId, int operations) {
		if (!hasWorkbench || field_11863 == null) return CompletableFuture.completedFuture(new CraftingPreview(List.of(), List.of(), 0L));
		var planner = new RecursiveCraftingPlanner(player);
		int amount = Math.max(1, Math.min(1_000_000, operations));
		return submitPlanning(() -> planner.createPreview(recipeId, amount), new CraftingPreview(List.of(), List.of(), 0L));
	}

	public CraftingPreview getMachineCraftingPreview(class_3222 player, IntegratedMachine machine, class_2960 recipeId, int operations) {
		if (!isMachineOperational(machine) || field_11863 == null) return new CraftingPreview(List.of(), List.of(), 0L);
		MachineRecipeDefinition definition = getMachineRecipe(machine, recipeId);
		if (definition == null) return new CraftingPreview(List.of(), List.of(), 0L);
		// The recycler preview skips the planner. The amount is clamped to at least 1 even when
		// the machine maximum is 0. The scrap entry carries count 0. The estimated time is the
		// adjusted time times the amount, saturating, so 40 ticks times 10 operations gives 400.
		if (machine == IntegratedMachine.RECYCLER) {
			int amount = Math.max(1, Math.min(getMaximumMachineCrafts(player, machine, recipeId), operations));
			var input = definition.displayOutput().method_46651(1);
			var scrap = definition.outputs().isEmpty() ? class_1799.field_8037 : definition.outputs().get(0).method_46651(1);
			var outputs = scrap.method_7960() ? List.<StoredEntry>of() : List.of(new StoredEntry(scrap, 0L));
			return new CraftingPreview(List.of(new StoredEntry(input, amount)), outputs, saturatingMultiply(adjustedMachineTime(machine, definition.time()), amount));
		}
		return new RecursiveCraftingPlanner(player).createMachinePreview(machine, recipeId, Math.max(1, Math.min(1_000_000, operations)));
	}

	public CompletableFuture<CraftingPreview> getMachineCraftingPreviewAsync(class_3222 player, IntegratedMachine machine, class_2960 recipeId, int operations) {
		if (!isMachineOperational(machine) || field_11863 == null || getMachineRecipe(machine, recipeId) == null) return CompletableFuture.completedFuture(new CraftingPreview(List.of(), List.of(), 0L));
		// The recycler preview is cheap, so it is computed on the calling thread.
		if (machine == IntegratedMachine.RECYCLER) return CompletableFuture.completedFuture(getMachineCraftingPreview(player, machine, recipeId, operations));
		var planner = new RecursiveCraftingPlanner(player);
		int amount = Math.max(1, Math.min(1_000_000, operations));
		return submitPlanning(() -> planner.createMachinePreview(machine, recipeId, amount), new CraftingPreview(List.of(), List.of(), 0L));
	}

	public record CraftableRecipe(class_8786<class_3955> recipe, int maxCrafts) {
	}

	public record CraftingPreview(List<StoredEntry> materials, List<StoredEntry> steps, long estimatedTicks) {
	}

	public record CraftingLimit(int maximum, List<StoredEntry> missing, List<StoredEntry> materials) {
		/**
		 * Zero maximum with no missing entries and no materials. It is used for every early
		 * return.
		 */
		private static final CraftingLimit EMPTY = new CraftingLimit(0, List.of(), List.of());
	}

	private record MissingExplanation(List<StoredEntry> missing, List<StoredEntry> materials) {
	}
}
