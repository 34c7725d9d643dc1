package ru.jalneren.compactstorage.block;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1263;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1856;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3611;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_7923;
import net.minecraft.class_8786;

import org.jetbrains.annotations.Nullable;
import reborncore.common.crafting.RebornFluidRecipe;
import reborncore.common.util.Tank;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.compat.AlloyForgeryCompat;
import ru.jalneren.compactstorage.machine.IntegratedMachine;
import techreborn.blockentity.machine.multiblock.FluidReplicatorBlockEntity;
import techreborn.blockentity.machine.multiblock.IndustrialGrinderBlockEntity;
import techreborn.blockentity.machine.multiblock.IndustrialSawmillBlockEntity;
import techreborn.blockentity.machine.tier1.RecyclerBlockEntity;

public final class CompactStorageBlockEntity extends class_2586 implements ExtendedScreenHandlerFactory, class_1263 {
    public static final class_2960 SOURCE_RECIPE_PREFERENCE = CompactStorageMod.id("source_resource");

    /**
     * Stored counts per stack key. Materials taken for a running plan move from here into
     * reservedContents, and returnReservedToStorage merges them back.
     */
    private final Map<StackKey, Long> contents = new LinkedHashMap<>();
    private final Map<StackKey, Long> reservedContents = new LinkedHashMap<>();
    private boolean hasWorkbench;

    private final ArrayDeque<CraftingStep> craftingQueue = new ArrayDeque<>();
    private int craftingProgress;

    private final ArrayDeque<CraftingStep> machineQueue = new ArrayDeque<>();
    private class_2561 craftingPauseReason = class_2561.method_43473();
    private class_2561 machinePauseReason = class_2561.method_43473();

    private String lastCraftingPauseNotification = "";
    private String lastMachinePauseNotification = "";
    /**
     * Half of Long.MIN_VALUE makes the first notification look far older than the 6000-tick
     * window, yet ticks minus this value still cannot overflow the way subtracting Long.MIN_VALUE
     * would.
     */
    private long lastCraftingPauseNotificationTick = Long.MIN_VALUE / 2;
    private long lastMachinePauseNotificationTick = Long.MIN_VALUE / 2;
    private int craftingHealthyTicks;
    private int machineHealthyTicks;
    private long ticks;
    private final LinkedHashMap<String, PreferredRecipe> recipePreferences = new LinkedHashMap<>();

    private record MachineIngredient(Predicate<class_1799> test, int count, List<class_1799> matchingStacks) {
    }

    /**
     * A null machine marks a workbench crafting step. Otherwise the step runs on the given
     * integrated machine.
     */
    private record CraftingStep(@Nullable IntegratedMachine machine, class_2960 recipeId, int operations) {
        private CraftingStep(class_2960 recipeId, int operations) {
            this(null, recipeId, operations);
        }

        private boolean crafting() {
            return this.machine == null;
        }
    }

    private record PreferredRecipe(@Nullable IntegratedMachine machine, class_2960 recipeId) {
        @Nullable
        public IntegratedMachine machine() {
            return this.machine;
        }
    }

    /**
     * Replays the plan's steps against a copy of its source state to list the source materials it
     * actually draws on. Outputs of earlier steps count as intermediates and are not reported. Any
     * recipe that cannot be resolved or simulated switches to the coarser fallback.
     */
    private List<StoredEntry> getPlanMaterials(DetailedCraftingPlan plan) {
        if (this.field_11863 == null) {
            return List.of();
        }

        LinkedHashMap<StackKey, Long> required = new LinkedHashMap<>();
        PlannerState source = plan.sourceState().copy();
        PlannerState intermediates = new PlannerState();

        for (CraftingStep step : plan.steps()) {
            if (step.crafting()) {
                class_8786<?> entry = this.field_11863.method_8433()
                        .method_8130(step.recipeId())
                        .orElse(null);

                if (entry == null || !(entry.comp_1933() instanceof class_3955 recipe)) {
                    return getPlanMaterialsFallback(plan);
                }

                // Recipes with reusable remainders are simulated one craft at a time
                boolean sequential = hasReusableCraftingRemainder(recipe);
                // With 8 operations and a reusable remainder, this runs 8 batches of multiplier 1,
                // so the remainder added after each batch can feed the next. Without one, it runs
                // 1 batch of multiplier 8.
                int batches = sequential ? step.operations() : 1;
                long multiplier = sequential ? 1L : step.operations();

                for (int batch = 0; batch < batches; batch++) {
                    for (class_1856 ingredient : recipe.method_8117()) {
                        if (ingredient.method_8103()) {
                            continue;
                        }

                        if (!reserveIngredient(intermediates, source, ingredient::method_8093, multiplier, required)) {
                            return getPlanMaterialsFallback(plan);
                        }
                    }

                    // Remainders go into intermediates, so a later ingredient can reuse them
                    // before drawing on the source.
                    addCraftingRemainders(intermediates, recipe, (int) multiplier);

                    class_1799 output = recipe.method_8110(this.field_11863.method_30349());
                    intermediates.add(output, (long) output.method_7947() * multiplier);
                }
            } else {
                MachineRecipeDefinition definition = getMachineRecipe(step.machine(), step.recipeId());

                if (definition == null) {
                    return getPlanMaterialsFallback(plan);
                }

                for (MachineIngredient ingredient : definition.ingredients()) {
                    long amount = (long) ingredient.count() * step.operations();
                    if (!reserveIngredient(intermediates, source, ingredient.test(), amount, required)) {
                        return getPlanMaterialsFallback(plan);
                    }
                }

                for (class_1799 output : definition.outputs()) {
                    intermediates.add(output, (long) output.method_7947() * step.operations());
                }
            }
        }

        List<StoredEntry> materials = new ArrayList<>();
        required.forEach((key, count) -> materials.add(new StoredEntry(key.displayStack(), count)));
        return materials;
    }

    // Intermediates produced by earlier steps are used first; the rest comes from the source and is recorded as required
    private boolean reserveIngredient(PlannerState intermediates, PlannerState source,
                                      Predicate<class_1799> predicate, long amount,
                                      LinkedHashMap<StackKey, Long> required) {
        // Returns false when the source cannot cover what is still missing. Amounts already
        // consumed from either state are not restored, so callers give up on the simulation and
        // use the fallback.
        long missing = intermediates.consume(predicate, amount);
        if (missing == 0L) {
            return true;
        }

        return source.consumeTracking(predicate, missing, (key, used) ->
                required.merge(key, used, CompactStorageBlockEntity::saturatingCountAdd)) == 0L;
    }

    /**
     * Lists only items whose count drops between the plan's source and final states, by the size
     * of the drop. Items that grow or stay equal are omitted.
     */
    private List<StoredEntry> getPlanMaterialsFallback(DetailedCraftingPlan plan) {
        List<StoredEntry> materials = new ArrayList<>();
        plan.sourceState().resources.forEach((key, initialCount) -> {
            long finalCount = plan.finalState().resources.getOrDefault(key, 0L);
            if (initialCount > finalCount) {
                materials.add(new StoredEntry(key.displayStack(), initialCount - finalCount));
            }
        });
        return materials;
    }

    /**
     * Logs the last step's output, since the final step is what the plan produces. A plan without
     * steps, or a last step whose output resolves empty, logs nothing.
     */
    private void logPlannedCraftStart(class_3222 player, @Nullable DetailedCraftingPlan plan) {
        if (this.field_11863 == null || plan == null || plan.steps().isEmpty()) {
            return;
        }

        CraftingStep last = plan.steps().get(plan.steps().size() - 1);
        class_1799 output = class_1799.field_8037;

        if (last.crafting()) {
            class_8786<?> entry = this.field_11863.method_8433()
                    .method_8130(last.recipeId())
                    .orElse(null);

            if (entry != null && entry.comp_1933() instanceof class_3955 recipe) {
                output = recipe.method_8110(this.field_11863.method_30349()).method_7972();
            }
        } else {
            MachineRecipeDefinition definition = getMachineRecipe(last.machine(), last.recipeId());
            if (definition != null) {
                output = definition.displayOutput().method_7972();
            }
        }

        if (output.method_7960()) {
            return;
        }

        // Total output is the per-operation count times the step's operations. For example, 4 per
        // craft times 16 operations gives 64.
        long outputCount = saturatingMultiply(output.method_7947(), last.operations());
        logCraftStart(player, output.method_46651(1), outputCount, getPlanMaterials(plan));
    }

    private boolean reservePlanMaterials(class_3222 player, DetailedCraftingPlan plan) {
        // Only one reservation can exist at a time. A new plan is refused until the earlier
        // reserved materials are consumed or returned.
        if (!this.reservedContents.isEmpty()) {
            return false;
        }

        List<StoredEntry> materials = getPlanMaterials(plan);

        // First pass only checks. Every material must be covered by storage plus the player's
        // inventory before anything is taken, so a shortfall on any one of them leaves storage and
        // inventory untouched.
        for (StoredEntry material : materials) {
            StackKey key = new StackKey(material.stack());
            long available = this.contents.getOrDefault(key, 0L);
            for (class_1799 stack : player.method_31548().field_7547) {
                if (!stack.method_7960() && new StackKey(stack).equals(key)) {
                    available += stack.method_7947();
                }
            }

            if (available < material.count()) {
                return false;
            }
        }

        // Second pass takes storage first, then inventory stacks in slot order. For example,
        // needing 10 with 6 stored and inventory stacks of 3 and 4 takes all 6 stored, then 3,
        // then 1.
        for (StoredEntry material : materials) {
            StackKey key = new StackKey(material.stack());
            long remaining = material.count();
            long stored = this.contents.getOrDefault(key, 0L);
            long fromStorage = Math.min(stored, remaining);

            if (fromStorage > 0L) {
                // An emptied key is removed rather than left at zero, so contents never holds zero
                // counts.
                if (stored == fromStorage) {
                    this.contents.remove(key);
                } else {
                    this.contents.put(key, stored - fromStorage);
                }
                remaining -= fromStorage;
            }

            for (class_1799 stack : player.method_31548().field_7547) {
                if (remaining <= 0L) {
                    break;
                }

                if (stack.method_7960() || !new StackKey(stack).equals(key)) {
                    continue;
                }

                int used = (int) Math.min(remaining, stack.method_7947());
                stack.method_7934(used);
                remaining -= used;
            }

            // The full required count is reserved, whichever side supplied it.
            this.reservedContents.merge(key, material.count(), CompactStorageBlockEntity::saturatingCountAdd);
        }

        markContentsChanged();
        return true;
    }

    private static long saturatingCountAdd(long left, long right) {
        // Both counts are assumed non-negative. A sum past Long.MAX_VALUE is clamped to it instead
        // of wrapping to a negative count.
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    private void addReserved(class_1799 stack, long amount) {
        if (stack.method_7960() || amount <= 0L) {
            return;
        }

        this.reservedContents.merge(new StackKey(stack), amount, CompactStorageBlockEntity::saturatingCountAdd);
    }

    private boolean hasActiveJob() {
        return !this.craftingQueue.isEmpty() || !this.machineQueue.isEmpty();
    }

    private void returnReservedToStorage() {
        if (this.reservedContents.isEmpty()) {
            return;
        }

        // Each reserved count is merged back under its key's display stack, then the reservation
        // is cleared so a new plan can reserve.
        this.reservedContents.forEach((key, count) -> mergeLoadedContent(key.displayStack(), count));
        this.reservedContents.clear();
        markContentsChanged();
    }

    public class_2561 getCraftingPauseReason() {
        return this.craftingPauseReason;
    }

    public class_2561 getMachinePauseReason() {
        return this.machinePauseReason;
    }

    public LinkedGauge getLinkedGauge(@Nullable IntegratedMachine machine) {
        // Machines that are not linked multiblocks always get the empty gauge.
        if (machine == null || !machine.isLinkedMultiblock()) {
            return LinkedGauge.EMPTY;
        }

        class_2586 controller = getLinkedController(machine);
        if (machine.isAlloyForgery()) {
            return new LinkedGauge(
                    AlloyForgeryCompat.getStoredFuel(controller),
                    AlloyForgeryCompat.getFuelCapacity(controller),
                    2
            );
        }

        Tank tank = null;
        if (controller instanceof FluidReplicatorBlockEntity replicator) {
            tank = replicator.getTank();
        } else if (controller instanceof IndustrialGrinderBlockEntity grinder) {
            tank = grinder.getTank();
        } else if (controller instanceof IndustrialSawmillBlockEntity sawmill) {
            tank = sawmill.getTank();
        }

        // The amount is kept at 0 or more and the capacity at 1 or more, matching EMPTY's 0 of 1.
        // Kind 1 marks a tank, 2 alloy forgery fuel, and 0 no gauge.
        return tank == null
                ? LinkedGauge.EMPTY
                : new LinkedGauge(Math.max(0L, tank.getAmount()), Math.max(1L, tank.getCapacity()), 1);
    }

    public record LinkedGauge(long amount, long capacity, int kind) {
        private static final LinkedGauge EMPTY = new LinkedGauge(0L, 1L, 0);
    }

    private class_2561 stoppedReason(String key, @Nullable IntegratedMachine machine) {
        // A null machine names the workbench tab as the place that stopped.
        class_2561 location = machine == null
                ? class_2561.method_43471("gui.ozzz_digital_storage.workbench_tab")
                : class_2561.method_43471("tooltip.ozzz_digital_storage.integrated_machine." + machine.id());
        return class_2561.method_43469(key, location);
    }

    private class_2561 fluidStoppedReason(IntegratedMachine machine, MachineRecipeDefinition definition) {
        if (definition.sourceRecipe() instanceof RebornFluidRecipe fluidRecipe) {
            class_3611 fluid = fluidRecipe.getFluidInstance().getFluid();
            class_1792 bucket = fluid.method_15774();
            // When the fluid's bucket item is field_8162, the message names the fluid by its
            // registry id instead of a bucket name.
            class_2561 fluidName = bucket == class_1802.field_8162
                    ? class_2561.method_43470(class_7923.field_41173.method_10221(fluid).toString())
                    : bucket.method_7848();

            return class_2561.method_43469(
                    "message.ozzz_digital_storage.job_no_fluid",
                    fluidName,
                    class_2561.method_43471("tooltip.ozzz_digital_storage.integrated_machine." + machine.id())
            );
        }

        return stoppedReason("message.ozzz_digital_storage.job_machine_invalid", machine);
    }

    private void pauseCrafting(class_3222 player, class_2561 reason) {
        this.craftingPauseReason = reason;
        this.craftingHealthyTicks = 0;
        String message = reason.getString();

        // The same message text is announced at most once per 6000 ticks. A different reason is
        // announced at once and restarts the window.
        if (message.equals(this.lastCraftingPauseNotification)
                && this.ticks - this.lastCraftingPauseNotificationTick < 20L * 60L * 5L) {
            return;
        }

        this.lastCraftingPauseNotification = message;
        this.lastCraftingPauseNotificationTick = this.ticks;
        notifyPlayerAboutPause(player, reason);
    }

    private void pauseMachine(class_3222 player, class_2561 reason) {
        this.machinePauseReason = reason;
        this.machineHealthyTicks = 0;
        String message = reason.getString();

        if (message.equals(this.lastMachinePauseNotification)
                && this.ticks - this.lastMachinePauseNotificationTick < 20L * 60L * 5L) {
            return;
        }

        this.lastMachinePauseNotification = message;
        this.lastMachinePauseNotificationTick = this.ticks;
        notifyPlayerAboutPause(player, reason);
    }

    private void resumeCrafting() {
        this.craftingPauseReason = class_2561.method_43473();
        // After 200 consecutive unpaused ticks, the remembered message is forgotten, so a
        // recurrence of the same reason is announced again immediately. Any pause in between
        // resets the count.
        if (++this.craftingHealthyTicks >= 20 * 10) {
            this.lastCraftingPauseNotification = "";
        }
    }

    private void resumeMachine() {
        this.machinePauseReason = class_2561.method_43473();
        if (++this.machineHealthyTicks >= 20 * 10) {
            this.lastMachinePauseNotification = "";
        }
    }

    private void resetCraftingPauseNotification() {
        this.craftingPauseReason = class_2561.method_43473();
        this.lastCraftingPauseNotification = "";
        this.craftingHealthyTicks = 0;
    }

    private void resetMachinePauseNotification() {
        this.machinePauseReason = class_2561.method_43473();
        this.lastMachinePauseNotification = "";
        this.machineHealthyTicks = 0;
    }

    private static void notifyPlayerAboutPause(class_3222 player, class_2561 reason) {
        player.method_7353(reason, false);
        player.method_17356(class_3417.field_14793.comp_349(), class_3419.field_15250, 1F, 0.75F);
    }

    public class_1799 getCurrentCraftingOutput() {
        if (this.field_11863 == null || this.craftingQueue.isEmpty()) {
            return class_1799.field_8037;
        }

        // The head of the queue is the step being worked on now.
        return getCraftingStepOutput(this.craftingQueue.peekFirst());
    }

    public class_1799 getCraftingTargetOutput() {
        if (this.field_11863 == null || this.craftingQueue.isEmpty()) {
            return class_1799.field_8037;
        }

        // The tail of the queue is the plan's final step, whose output is the job's target.
        return getCraftingStepOutput(this.craftingQueue.peekLast());
    }

    private class_1799 getCraftingStepOutput(CraftingStep step) {
        if (this.field_11863 == null || step == null) {
            return class_1799.field_8037;
        }

        if (step.crafting()) {
            class_8786<?> entry = this.field_11863.method_8433()
                    .method_8130(step.recipeId())
                    .orElse(null);

            if (entry != null && entry.comp_1933() instanceof class_3955 recipe) {
                return recipe.method_8110(this.field_11863.method_30349()).method_7972();
            }

            return class_1799.field_8037;
        }

        MachineRecipeDefinition definition = getMachineRecipe(step.machine(), step.recipeId());
        return definition == null ? class_1799.field_8037 : definition.displayOutput().method_7972();
    }

    public List<StoredEntry> getRemainingCraftingSteps() {
        return getRemainingQueueSteps(this.craftingQueue);
    }

    public long getRemainingCraftingTicks() {
        return estimateQueueTicks(this.craftingQueue, this.craftingProgress);
    }

    @Nullable
    public IntegratedMachine getCurrentCraftingMachine() {
        return this.craftingQueue.isEmpty() ? null : this.craftingQueue.peekFirst().machine();
    }

    public List<MachineRecipeView> getMachineRecipes(class_3222 player, IntegratedMachine machine) {
        if (!isMachineOperational(machine) || this.field_11863 == null) {
            return List.of();
        }

        if (machine == IntegratedMachine.RECYCLER) {
            LinkedHashMap<class_2960, MachineRecipeView> recyclable = new LinkedHashMap<>();

            this.contents.forEach((key, count) -> {
                class_1799 stack = key.displayStack();
                if (count <= 0L || !RecyclerBlockEntity.canRecycle(stack)) {
                    return;
                }

                class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
                // Entries are keyed by item id and the first stored variant wins, so differing
                // stacks of the same item collapse into one row. Counts above 1,000,000 are capped
                // to that value to fit the int field.
                recyclable.putIfAbsent(itemId, new MachineRecipeView(
                        itemId,
                        stack.method_46651(1),
                        (int) Math.min(1_000_000L, count)
                ));
            });

            return recyclable.values().stream()
                    .sorted(Comparator.comparing(view -> view.output().method_7964().getString(), String.CASE_INSENSITIVE_ORDER))
                    .toList();
        }

        RecursiveCraftingPlanner planner = new RecursiveCraftingPlanner(player);
        LinkedHashMap<StackKey, MachineRecipeView> result = new LinkedHashMap<>();

        for (class_2960 recipeId : getMachineRecipeIds(machine)) {
            MachineRecipeDefinition definition = getMachineRecipe(machine, recipeId);
            if (definition == null || !canRunLinkedRecipe(machine, definition) || !planner.canProduceMachineQuickly(machine, recipeId)) {
                continue;
            }

            // A recipe with no separate output list is represented by its display output.
            List<class_1799> outputs = definition.outputs().isEmpty()
                    ? List.of(definition.displayOutput().method_7972())
                    : definition.outputs();
            Set<StackKey> indexedOutputs = new HashSet<>();

            for (class_1799 recipeOutput : outputs) {
                class_1799 output = recipeOutput.method_7972();
                StackKey outputKey = new StackKey(output);
                // Each output key is handled once per recipe, so a recipe listing the same output
                // twice cannot compete with itself.
                if (output.method_7960() || !indexedOutputs.add(outputKey)) {
                    continue;
                }

                MachineRecipeView current = result.get(outputKey);
                PreferredRecipe preferred = this.recipePreferences.get(preferenceKey(output));
                boolean candidatePreferred = preferred != null
                        && preferred.machine() == machine
                        && preferred.recipeId().equals(recipeId);
                boolean currentPreferred = current != null
                        && preferred != null
                        && preferred.machine() == machine
                        && preferred.recipeId().equals(current.recipeId());

                // The preferred recipe for this output always replaces an existing entry. Once the
                // preferred one is stored it is kept. Otherwise the lower quick production cost
                // wins.
                if (current != null
                        && !candidatePreferred
                        && (currentPreferred || !isBetterAutomaticMachineRecipe(planner, machine, recipeId, current.recipeId()))) {
                    continue;
                }

                // Non-recycler views carry -1 as maxCrafts.
                result.put(outputKey, new MachineRecipeView(recipeId, output, -1));
            }
        }

        return result.values().stream()
                .sorted(Comparator.comparing(view -> view.output().method_7964().getString(), String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private boolean isBetterAutomaticMachineRecipe(RecursiveCraftingPlanner planner, IntegratedMachine machine,
                                                   class_2960 candidateId, class_2960 currentId) {
        int candidateCost = planner.quickProductionCost(machine, candidateId);
        int currentCost = planner.quickProductionCost(machine, currentId);
        if (candidateCost != currentCost) {
            return candidateCost < currentCost;
        }

        // Equal costs are settled by the lexicographically smaller recipe id, so the choice does
        // not depend on iteration order.
        return candidateId.toString().compareTo(currentId.toString()) < 0;
    }

    public List<RecipePreferenceView> getRecipePreferenceViews() {
        if (this.field_11863 == null) {
            return List.of();
        }

        LinkedHashMap<String, ArrayList<RecipePreferenceOption>> grouped = new LinkedHashMap<>();

        if (this.hasWorkbench) {
            for (class_8786<class_3955> entry : this.field_11863.method_8433().method_30027(class_3956.field_17545)) {
                class_1799 output = entry.comp_1933().method_8110(this.field_11863.method_30349());
                // Crafting recipes with an empty output or no ingredients get no preference
                // option.
                if (output.method_7960() || entry.comp_1933().method_8117().isEmpty()) {
                    continue;
                }

                addPreferenceOption(
                        grouped,
                        output,
                        null,
                        entry.comp_1932(),
                        craftingDisplayInputs(entry.comp_1933()),
                        List.of(output.method_7972())
                );
            }
        }

        for (IntegratedMachine machine : IntegratedMachine.values()) {
            // The recycler never appears among preferences, and neither do machines that are
            // absent or not available.
            if (machine == IntegratedMachine.RECYCLER || !hasMachine(machine) || !machine.isAvailable()) {
                continue;
            }

            for (class_2960 recipeId : getMachineRecipeIds(machine)) {
                MachineRecipeDefinition definition = getMachineRecipe(machine, recipeId);
                if (definition == null) {
                    continue;
                }

                List<class_1799> outputs = definition.outputs().isEmpty()
                        ? List.of(definition.displayOutput().method_7972())
                        : definition.outputs().stream().map(class_1799::method_7972).toList();
                Set<String> indexedOutputs = new HashSet<>();

                for (class_1799 output : outputs) {
                    if (output.method_7960() || !indexedOutputs.add(preferenceKey(output))) {
                        continue;
                    }

                    addPreferenceOption(
                            grouped,
                            output,
                            machine,
                            recipeId,
                            machineDisplayInputs(definition),
                            outputs
                    );
                }
            }
        }

        return grouped.entrySet().stream()
                .map(entry -> createPreferenceView(entry.getKey(), entry.getValue()))
                .sorted(Comparator.comparing(view -> view.output().method_7964().getString(), String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private RecipePreferenceView createPreferenceView(String outputKey, ArrayList<RecipePreferenceOption> recipes) {
        // The row's display output is taken from the first grouped option.
        class_1799 output = recipes.get(0).output().method_7972();
        PreferredRecipe selected = this.recipePreferences.get(outputKey);
        ArrayList<RecipePreferenceOption> options = new ArrayList<>(recipes.size() + 1);
        // Every row starts with a synthetic source option that has no machine and no inputs. It is
        // marked selected only when the stored preference for this output key is
        // SOURCE_RECIPE_PREFERENCE.
        options.add(new RecipePreferenceOption(
                SOURCE_RECIPE_PREFERENCE,
                null,
                output.method_7972(),
                selected != null && selected.recipeId().equals(SOURCE_RECIPE_PREFERENCE),
                true,
                List.of(),
                List.of(output.method_7972())
        ));
        options.addAll(recipes);
        return new RecipePreferenceView(outputKey, output, List.copyOf(options));
    }

    private record MachineRecipeDefinition(
            List<MachineIngredient> ingredients,
            List<class_1799> outputs,
            class_1799 displayOutput,
            int time,
            int power,
            @Nullable Object sourceRecipe
    ) {
        @Nullable
        public Object sourceRecipe() {
            return this.sourceRecipe;
        }
    }

    public record MachineRecipeView(class_2960 recipeId, class_1799 output, int maxCrafts) {
    }

    public record RecipePreferenceOption(
            class_2960 recipeId,
            @Nullable IntegratedMachine machine,
            class_1799 output,
            boolean selected,
            boolean source,
            List<class_1799> inputs,
            List<class_1799> outputs
    ) {
        @Nullable
        public IntegratedMachine machine() {
            return this.machine;
        }
    }

    public record RecipePreferenceView(String outputKey, class_1799 output, List<RecipePreferenceOption> options) {
    }

    private record DetailedCraftingPlan(List<CraftingStep> steps, PlannerState finalState, PlannerState sourceState) {
    }
}
