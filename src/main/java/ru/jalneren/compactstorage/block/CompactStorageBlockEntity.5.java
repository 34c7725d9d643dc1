package ru.jalneren.compactstorage.block;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3612;
import net.minecraft.class_3955;
import net.minecraft.class_7923;
import net.minecraft.class_8786;

import org.jetbrains.annotations.Nullable;

import reborncore.common.blockentity.MachineBaseBlockEntity;
import reborncore.common.fluid.FluidValue;
import reborncore.common.util.Tank;
import ru.jalneren.compactstorage.machine.IntegratedMachine;
import ru.jalneren.compactstorage.network.StorageNetworking;
import techreborn.blockentity.machine.multiblock.FluidReplicatorBlockEntity;
import techreborn.config.TechRebornConfig;
import techreborn.init.TRContent;
import techreborn.items.DynamicCellItem;

public final class CompactStorageBlockEntity extends class_2586 implements ExtendedScreenHandlerFactory, class_1263 {
	/**
	 * Raw fluid amount used for one cell. It is compared with getRawValue() and subtracted through
	 * FluidValue.fromRaw.
	 */
	private static final int FLUID_CELL_MB = 81_000;

	/**
	 * Stored item counts by key. Each key uses one of getMaxTypes() slots, and a key is removed
	 * when its count would reach 0. Insertion order decides which empty cell the scans find first.
	 */
	private final Map<StackKey, Long> contents = new LinkedHashMap<>();
	private UUID constructionJob;

	/**
	 * An entry is removed when its amount drops to 0 or below.
	 */
	private final Map<FluidVariant, Long> pipedFluids = new LinkedHashMap<>();
	private boolean hasWorkbench;
	private final ArrayDeque<CraftingStep> craftingQueue = new ArrayDeque<>();
	private final ArrayDeque<CraftingStep> machineQueue = new ArrayDeque<>();
	private UUID activeMachinePlayer;
	private int machineProgress;
	private int machineNeededTicks;
	/**
	 * Total operations left across machineQueue. Example: steps with 2 and 1 operations give 3.
	 */
	private int machineRemaining;
	private boolean fillReplicatorCellAfterQueue;
	@Nullable
	private FluidVariant fillPipedFluidCellAfterQueue;

	private record MachineRecipeDefinition(List<MachineIngredient> ingredients, List<class_1799> outputs,
		class_1799 displayOutput, int time, int power, @Nullable Object sourceRecipe) {
	}

	private record CraftingPlan(List<CraftingSource> sources, int[] assignments) {
	}

	/**
	 * A null machine marks a workbench crafting recipe.
	 */
	private record CraftingStep(
		@Nullable IntegratedMachine machine, class_2960 recipeId, int operations
	) {
		private CraftingStep(class_2960 recipeId, int operations) {
			this(null, recipeId, operations);
		}

		private boolean crafting() {
			return machine == null;
		}
	}

	public record StoredFluid(FluidVariant variant, long amount) {
	}

	private record DetailedCraftingPlan(List<CraftingStep> steps, PlannerState finalState, PlannerState sourceState) {
	}

	/**
	 * Gives one entry per output per step, with amount = output count × operations. Entries are
	 * not merged across steps. Recycler outputs show amount 0. Steps with no outputs use
	 * displayOutput with amount = operations.
	 */
	private List<StoredEntry> getRemainingQueueSteps(ArrayDeque<CraftingStep> queue) {
		if (field_11863 == null || queue.isEmpty()) {
			return List.of();
		}
		List<StoredEntry> result = new ArrayList<>();
		for (CraftingStep step : queue) {
			if (step.crafting()) {
				class_8786<?> entry = field_11863.method_8433().method_8130(step.recipeId()).orElse(null);
				if (entry != null && entry.comp_1933() instanceof class_3955 recipe) {
					class_1799 output = recipe.method_8110(field_11863.method_30349()).method_7972();
					if (!output.method_7960()) {
						result.add(new StoredEntry(output.method_46651(1), (long) output.method_7947() * step.operations()));
					}
				}
				continue;
			}
			MachineRecipeDefinition definition = getMachineRecipe(step.machine(), step.recipeId());
			if (definition == null) {
				continue;
			}
			// Recycler output is random, so no amount is shown
			if (step.machine() == IntegratedMachine.RECYCLER) {
				if (!definition.outputs().isEmpty()) {
					result.add(new StoredEntry(definition.outputs().get(0).method_46651(1), 0));
				}
				continue;
			}
			if (definition.outputs().isEmpty()) {
				class_1799 display = definition.displayOutput();
				if (!display.method_7960()) {
					result.add(new StoredEntry(display.method_46651(1), step.operations()));
				}
				continue;
			}
			for (class_1799 output : definition.outputs()) {
				result.add(new StoredEntry(output.method_46651(1), (long) output.method_7947() * step.operations()));
			}
		}
		return List.copyOf(result);
	}

	@Nullable
	public IntegratedMachine getCurrentMachineStepMachine() {
		return machineQueue.isEmpty() ? null : machineQueue.peekFirst().machine();
	}

	public int getMachineProgress() {
		return machineProgress;
	}

	public int getMachineNeededTicks() {
		return machineNeededTicks;
	}

	public int getMachineRemaining() {
		return machineRemaining;
	}

	public boolean isMachineCrafting() {
		return !machineQueue.isEmpty();
	}

	private void tickMachine() {
		if (machineQueue.isEmpty() || field_11863 == null || activeMachinePlayer == null || field_11863.method_8503() == null) {
			return;
		}
		// The job belongs to the player who started it. While that player is not found, the queue
		// does not advance.
		class_3222 player = field_11863.method_8503().method_3760().method_14602(activeMachinePlayer);
		if (player == null) {
			return;
		}
		CraftingStep step = machineQueue.peekFirst();
		if (step.crafting()) {
			class_8786<?> entry = field_11863.method_8433().method_8130(step.recipeId()).orElse(null);
			if (entry == null || !(entry.comp_1933() instanceof class_3955 recipe)) {
				pauseMachine(player, stoppedReason("message.ozzz_digital_storage.job_recipe_missing", step.machine()));
				clearMachineJob();
				StorageNetworking.sendMachineStatusToViewers(this);
				return;
			}
			// Recomputed every tick, so a change to workbench speed applies to a craft already in
			// progress.
			machineNeededTicks = getWorkbenchCraftTicks();
			CraftingPlan plan = null;
			// Inputs are only checked on the last tick of the craft
			if (machineProgress + 1 >= machineNeededTicks) {
				plan = createCraftingPlan(recipe, player);
				if (plan == null) {
					pauseMachine(player, stoppedReason("message.ozzz_digital_storage.job_no_inputs", null));
					machineProgress = machineNeededTicks - 1;
					return;
				}
			}
			long workbenchEnergy = getWorkbenchEnergyCostForTick(machineProgress);
			if (energyStorage.amount < workbenchEnergy) {
				pauseMachine(player, stoppedReason("message.ozzz_digital_storage.job_no_energy", null));
				return;
			}
			energyStorage.amount -= workbenchEnergy;
			machineProgress++;
			if (machineProgress < machineNeededTicks) {
				resumeMachine();
				method_5431();
				return;
			}
			resumeMachine();
			class_1799 output = recipe.method_8110(field_11863.method_30349()).method_7972();
			output.method_54466(field_11863);
			consumeCraftingPlan(plan, player);
			addReserved(output, output.method_7947());
		} else {
			MachineRecipeDefinition definition = getMachineRecipe(step.machine(), step.recipeId());
			if (definition == null) {
				pauseMachine(player, stoppedReason("message.ozzz_digital_storage.job_recipe_missing", step.machine()));
				clearMachineJob();
				StorageNetworking.sendMachineStatusToViewers(this);
				return;
			}
			if (!ensureLinkedRecipeFluid(step.machine(), definition, player)) {
				pauseMachine(player, fluidStoppedReason(step.machine(), definition));
				return;
			}
			makeRoomForReplicator(step.machine(), definition);
			if (!canRunLinkedRecipe(step.machine(), definition)) {
				pauseMachine(player, stoppedReason("message.ozzz_digital_storage.job_machine_invalid", step.machine()));
				return;
			}
			machineNeededTicks = adjustedMachineTime(step.machine(), definition.time());
			long energyPerTick = adjustedMachinePower(step.machine(), definition.power());
			// Inputs and output room are checked every tick but only used on the final tick. A job
			// can pause mid-way if storage changes.
			if (!hasMachineInputs(definition.ingredients(), player)) {
				pauseMachine(player, stoppedReason("message.ozzz_digital_storage.job_no_inputs", step.machine()));
				return;
			}
			if (!canFitMachineOutputs(definition.outputs())) {
				pauseMachine(player, stoppedReason("message.ozzz_digital_storage.job_storage_full", step.machine()));
				return;
			}
			if (!useMachineEnergy(step.machine(), definition, energyPerTick, machineProgress)) {
				pauseMachine(player, stoppedReason(step.machine().isAlloyForgery()
					? "message.ozzz_digital_storage.job_no_fuel"
					: "message.ozzz_digital_storage.job_no_energy", step.machine()));
				return;
			}
			resumeMachine();
			machineProgress++;
			if (machineProgress < machineNeededTicks) {
				method_5431();
				return;
			}
			// Outputs are prepared before the recycler roll. A chance of 1 or less always
			// produces; otherwise output happens only when the roll equals 1.
			List<class_1799> outputs = prepareMachineOutputs(definition.outputs(), player);
			if (step.machine() == IntegratedMachine.RECYCLER) {
				int chance = Math.max(1, TechRebornConfig.recyclerChance);
				boolean produced = chance <= 1 || field_11863.field_9229.method_43048(chance) == 1;
				if (!produced) {
					outputs = List.of();
				}
			}
			// Linked finish and input consumption happen only on the final tick. If either fails,
			// progress is held at needed-1 so the final tick is retried without redoing earlier
			// ticks.
			if (!finishLinkedRecipe(step.machine(), definition)) {
				pauseMachine(player, stoppedReason("message.ozzz_digital_storage.job_machine_invalid", step.machine()));
				machineProgress = machineNeededTicks - 1;
				return;
			}
			if (!consumeMachineInputs(definition.ingredients(), player)) {
				pauseMachine(player, stoppedReason("message.ozzz_digital_storage.job_no_inputs", step.machine()));
				machineProgress = machineNeededTicks - 1;
				return;
			}
			for (class_1799 output : outputs) {
				addReserved(output, output.method_7947());
			}
		}
		// One operation is done. The head step is put back at the front with one fewer operation,
		// so the same recipe finishes all its operations before later steps start.
		// machineRemaining counts operations, not steps.
		machineProgress = 0;
		machineRemaining--;
		machineQueue.removeFirst();
		if (step.operations() > 1) {
			machineQueue.addFirst(new CraftingStep(step.machine(), step.recipeId(), step.operations() - 1));
		}
		// The flags are copied to locals and cleared before the transfers run. Reserved outputs
		// are returned first, because the cell transfers only look for empty cells in contents.
		if (machineQueue.isEmpty()) {
			boolean fillCell = fillReplicatorCellAfterQueue;
			FluidVariant pipedCellFluid = fillPipedFluidCellAfterQueue;
			fillReplicatorCellAfterQueue = false;
			fillPipedFluidCellAfterQueue = null;
			activeMachinePlayer = null;
			machineRemaining = 0;
			machineNeededTicks = 0;
			machineProgress = 0;
			returnReservedToStorage();
			if (fillCell) {
				transferReplicatorFluidToCell(player, true);
			}
			if (pipedCellFluid != null) {
				transferPipedFluidToCell(player, pipedCellFluid, true);
			}
		}
		method_5431();
		StorageNetworking.sendMachineStatusToViewers(this);
	}

	public boolean requestReplicatorCell(class_3222 player) {
		if (constructionJob != null) {
			return false;
		}
		if (field_11863 == null || !isMachineOperational(IntegratedMachine.FLUID_REPLICATOR) || !machineQueue.isEmpty() || !craftingQueue.isEmpty()) {
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_busy"), true);
			return false;
		}
		// An empty cell already stored is filled at once. Otherwise one is crafted, and
		// fillReplicatorCellAfterQueue fills it when the queue drains.
		if (transferReplicatorFluidToCell(player, false)) {
			return true;
		}
		class_2586 controller = getLinkedController(IntegratedMachine.FLUID_REPLICATOR);
		if (!(controller instanceof FluidReplicatorBlockEntity replicator) || replicator.getTank().isEmpty()
			|| replicator.getTank().getFluidAmount().getRawValue() < FLUID_CELL_MB) {
			return false;
		}
		// Without a workbench the crafting-table cell recipe cannot be queued.
		if (!hasWorkbench) {
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_no_empty_cell"), true);
			return false;
		}
		class_1799 filled = DynamicCellItem.getCellWithFluid(replicator.getTank().getFluid(), 1);
		StackKey emptyKey = new StackKey(DynamicCellItem.getEmptyCell(1));
		StackKey filledKey = new StackKey(filled);
		// Both the empty cell and the filled cell may need their own type slot. Example: with
		// neither stored and 9 of 10 types used, newTypes is 2 and the request is refused.
		int newTypes = (contents.containsKey(emptyKey) ? 0 : 1) + (contents.containsKey(filledKey) ? 0 : 1);
		if (contents.size() + newTypes > getMaxTypes()) {
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_no_type_space"), true);
			return false;
		}
		class_2960 cellRecipe = new class_2960("techreborn", "crafting_table/cell");
		List<CraftingStep> steps = new RecursiveCraftingPlanner(player).createPlan(cellRecipe, 1);
		if (steps == null || steps.isEmpty()) {
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_no_empty_cell"), true);
			return false;
		}
		machineQueue.addAll(steps);
		activeMachinePlayer = player.method_5667();
		machineRemaining = steps.stream().mapToInt(CraftingStep::operations).sum();
		machineNeededTicks = 0;
		machineProgress = 0;
		fillReplicatorCellAfterQueue = true;
		method_5431();
		player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_crafting_cell"), true);
		return true;
	}

	public List<StoredFluid> getStoredFluids() {
		// Sorted by fluid id, so the order does not depend on insertion order.
		return pipedFluids.entrySet().stream()
			.filter(entry -> !entry.getKey().isBlank() && entry.getValue() > 0)
			.map(entry -> new StoredFluid(entry.getKey(), entry.getValue()))
			.sorted(Comparator.comparing(entry -> class_7923.field_41173.method_10221(entry.variant().getFluid()).toString()))
			.toList();
	}

	public boolean requestPipedFluidCell(class_3222 player, FluidVariant requested) {
		if (constructionJob != null) {
			return false;
		}
		if (requested == null || requested.isBlank() || field_11863 == null || !machineQueue.isEmpty() || !craftingQueue.isEmpty()
			|| getStoredFluidAmount(requested) < FLUID_CELL_MB) {
			return false;
		}
		if (transferPipedFluidToCell(player, requested, false)) {
			return true;
		}
		if (!hasWorkbench) {
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_no_empty_cell"), true);
			return false;
		}
		class_2960 cellRecipe = new class_2960("techreborn", "crafting_table/cell");
		RecursiveCraftingPlanner planner = new RecursiveCraftingPlanner(player);
		DetailedCraftingPlan plan = planner.createDetailedPlan(cellRecipe, 1, 20_000);
		if (plan == null || plan.steps().isEmpty() || !reservePlanMaterials(player, plan)) {
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_no_empty_cell"), true);
			return false;
		}
		machineQueue.addAll(plan.steps());
		activeMachinePlayer = player.method_5667();
		machineRemaining = plan.steps().stream().mapToInt(CraftingStep::operations).sum();
		machineNeededTicks = 0;
		machineProgress = 0;
		fillPipedFluidCellAfterQueue = requested;
		method_5431();
		player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_crafting_cell"), true);
		return true;
	}

	/**
	 * Keys are unique, so this returns the one matching amount, or 0 if there is none.
	 */
	private long getStoredFluidAmount(FluidVariant requested) {
		return pipedFluids.entrySet().stream()
			.filter(entry -> entry.getKey().equals(requested))
			.mapToLong(Map.Entry::getValue)
			.sum();
	}

	private boolean transferPipedFluidToCell(class_3222 player, FluidVariant requested, boolean afterCraft) {
		if (getStoredFluidAmount(requested) < FLUID_CELL_MB) {
			return false;
		}
		StackKey emptyKey = null;
		long emptyCount = 0;
		for (Map.Entry<StackKey, Long> entry : contents.entrySet()) {
			class_1799 stack = entry.getKey().displayStack();
			if (stack.method_31574(TRContent.CELL) && TRContent.CELL.getFluid(stack) == class_3612.field_15906) {
				emptyKey = entry.getKey();
				emptyCount = entry.getValue();
				break;
			}
		}
		if (emptyKey == null) {
			if (afterCraft) {
				player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_no_empty_cell"), true);
			}
			return false;
		}
		class_1799 filled = DynamicCellItem.getCellWithFluid(requested.getFluid(), 1);
		StackKey filledKey = new StackKey(filled);
		// A new filled-cell type is refused at the type limit only while more than one empty cell
		// remains. Using the last empty cell frees its slot. Example: 10 of 10 types with 1 empty
		// cell works; with 2 empty cells it is refused.
		if (!contents.containsKey(filledKey) && contents.size() >= getMaxTypes() && emptyCount > 1) {
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_no_type_space"), true);
			return false;
		}
		if (emptyCount == 1) {
			contents.remove(emptyKey);
		} else {
			contents.put(emptyKey, emptyCount - 1);
		}
		long remaining = getStoredFluidAmount(requested) - FLUID_CELL_MB;
		if (remaining <= 0) {
			pipedFluids.remove(requested);
		} else {
			pipedFluids.put(requested, remaining);
		}
		insertProducedItem(filled, 1);
		markContentsChanged();
		return true;
	}

	private boolean transferReplicatorFluidToCell(class_3222 player, boolean afterCraft) {
		class_2586 controller = getLinkedController(IntegratedMachine.FLUID_REPLICATOR);
		if (!(controller instanceof FluidReplicatorBlockEntity replicator)
			|| !IntegratedMachine.FLUID_REPLICATOR.isControllerOperational(controller)) {
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_invalid"), true);
			return false;
		}
		Tank tank = replicator.getTank();
		if (tank.isEmpty() || tank.getFluidAmount().getRawValue() < FLUID_CELL_MB) {
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_not_enough_fluid"), true);
			return false;
		}
		StackKey emptyKey = null;
		long emptyCount = 0;
		for (Map.Entry<StackKey, Long> entry : contents.entrySet()) {
			class_1799 stack = entry.getKey().displayStack();
			if (stack.method_31574(TRContent.CELL) && TRContent.CELL.getFluid(stack) == class_3612.field_15906) {
				emptyKey = entry.getKey();
				emptyCount = entry.getValue();
				break;
			}
		}
		if (emptyKey == null) {
			// The silent false on the first attempt lets requestReplicatorCell fall back to
			// crafting a cell.
			if (!afterCraft) {
				return false;
			}
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_no_empty_cell"), true);
			return false;
		}
		class_1799 filled = DynamicCellItem.getCellWithFluid(tank.getFluid(), 1);
		StackKey filledKey = new StackKey(filled);
		if (!contents.containsKey(filledKey) && contents.size() >= getMaxTypes() && emptyCount > 1) {
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_no_type_space"), true);
			return false;
		}
		if (emptyCount == 1) {
			contents.remove(emptyKey);
		} else {
			contents.put(emptyKey, emptyCount - 1);
		}
		tank.getFluidInstance().subtractAmount(FluidValue.fromRaw(FLUID_CELL_MB));
		// When the tank reaches zero it is set to the empty fluid, so no fluid type stays at
		// amount 0.
		if (tank.getFluidAmount().getRawValue() <= 0) {
			tank.setFluid(class_3612.field_15906);
		}
		insertProducedItem(filled, 1);
		controller.method_5431();
		method_5431();
		player.method_7353(class_2561.method_43469("message.ozzz_digital_storage.replicator_cell_filled", filled.method_7964()), true);
		return true;
	}

	private int adjustedMachineTime(IntegratedMachine machine, int baseTime) {
		if (machine != null && machine.isLinkedMultiblock() && getLinkedController(machine) instanceof MachineBaseBlockEntity controller) {
			// Multiblocks use the controller's speed multiplier. Otherwise overclocker speed is
			// capped at 0.975 and the time is never below 1 tick. Example: base 200 with speed
			// 0.975 gives 5 ticks.
			return Math.max(1, (int) (baseTime * (1.0 - controller.getSpeedMultiplier())));
		}
		int overclockers = countMachineUpgrade(machine, TRContent.Upgrades.OVERCLOCKER.item);
		double speed = Math.min(0.975, overclockers * TechRebornConfig.overclockerSpeed);
		return Math.max(1, (int) (baseTime * (1.0 - speed)));
	}

	private long adjustedMachinePower(IntegratedMachine machine, int basePower) {
		if (machine != null && machine.isLinkedMultiblock() && getLinkedController(machine) instanceof MachineBaseBlockEntity controller) {
			return Math.max(1, (long) (Math.abs((long) basePower) * controller.getPowerMultiplier()));
		}
		int overclockers = countMachineUpgrade(machine, TRContent.Upgrades.OVERCLOCKER.item);
		// Power grows by a factor for each overclocker. Example: base 10, overclockerPower 0.75, 2
		// overclockers gives 10 × 3.0625 = 30.
		return Math.max(1, (long) (basePower * Math.pow(1.0 + TechRebornConfig.overclockerPower, overclockers)));
	}

	// Drains the replicator tank into stored empty cells until the recipe can run (at most 16 cells)
	private void makeRoomForReplicator(IntegratedMachine machine, MachineRecipeDefinition definition) {
		if (machine != IntegratedMachine.FLUID_REPLICATOR || canRunLinkedRecipe(machine, definition)) {
			return;
		}
		class_2586 controller = getLinkedController(machine);
		if (!(controller instanceof FluidReplicatorBlockEntity replicator)
			|| !machine.isControllerOperational(controller)) {
			return;
		}
		Tank tank = replicator.getTank();
		// At most 16 cells per tick. The loop also stops once no cell can be filled.
		for (int i = 0; i < 16 && !canRunLinkedRecipe(machine, definition); i++) {
			if (!fillExistingCellFromTank(tank)) {
				break;
			}
			controller.method_5431();
		}
	}

	private boolean fillExistingCellFromTank(Tank tank) {
		if (tank.isEmpty() || tank.getFluidAmount().getRawValue() < FLUID_CELL_MB) {
			return false;
		}
		StackKey empty = null;
		for (Map.Entry<StackKey, Long> entry : contents.entrySet()) {
			class_1799 stack = entry.getKey().displayStack();
			if (entry.getValue() > 0 && stack.method_31574(TRContent.CELL) && TRContent.CELL.getFluid(stack) == class_3612.field_15906) {
				empty = entry.getKey();
				break;
			}
		}
		if (empty == null) {
			return false;
		}
		class_1799 filled = DynamicCellItem.getCellWithFluid(tank.getFluid(), 1);
		// The filled cell joins an equivalent stored key when one exists, so no extra type is
		// used.
		StackKey output = findEquivalentStorageKey(filled);
		long outputCount = contents.getOrDefault(output, 0L);
		long emptyCount = contents.get(empty);
		// The Long.MAX_VALUE guard keeps outputCount + 1 from overflowing. The type rule is the
		// same as in the cell transfers: using the last empty cell frees the slot the filled cell
		// needs.
		if (outputCount == Long.MAX_VALUE || (!contents.containsKey(output) && contents.size() >= getMaxTypes() && emptyCount > 1)) {
			return false;
		}
		if (emptyCount == 1) {
			contents.remove(empty);
		} else {
			contents.put(empty, emptyCount - 1);
		}
		contents.put(output, outputCount + 1);
		tank.getFluidInstance().subtractAmount(FluidValue.fromRaw(FLUID_CELL_MB));
		if (tank.getFluidAmount().getRawValue() <= 0) {
			tank.setFluid(class_3612.field_15906);
		}
		markContentsChanged();
		return true;
	}

}
