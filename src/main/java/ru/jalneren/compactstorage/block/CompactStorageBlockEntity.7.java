package ru.jalneren.compactstorage.block;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_1856;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3955;
import net.minecraft.class_7923;
import net.minecraft.class_8786;

import org.jetbrains.annotations.Nullable;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.item.MechanicalAttackerBlockItem;
import ru.jalneren.compactstorage.machine.IntegratedMachine;
import ru.jalneren.compactstorage.network.StorageNetworking;
import techreborn.config.TechRebornConfig;

public final class CompactStorageBlockEntity extends class_2586 implements ExtendedScreenHandlerFactory, class_1263 {
    // Contents
    private final Map<StackKey, Long> contents = new LinkedHashMap<>();
    private final Map<StackKey, Long> reservedContents = new LinkedHashMap<>();
    private UUID constructionJob;
    private boolean constructionPaused;
    private int constructionOperations;
    private final ArrayDeque<ConstructionDelivery> constructionDeliveries = new ArrayDeque<>();
    private boolean hasWorkbench;
    private int integratedMachines;
    private final ArrayDeque<CraftingStep> craftingQueue = new ArrayDeque<>();
    private int craftingRemaining;
    private int craftingProgress;
    private int craftingNeededTicks;
    private UUID activeCraftingPlayer;
    private final ArrayDeque<CraftingStep> machineQueue = new ArrayDeque<>();
    private UUID activeMachinePlayer;
    private int machineProgress;
    private int machineNeededTicks;
    private int machineRemaining;
    private final LinkedHashMap<String, PreferredRecipe> recipePreferences = new LinkedHashMap<>();
    private record CraftingSource(StackKey key, int playerSlot, class_1799 stack, long count) {}
    private record CraftingPlan(List<CraftingSource> sources, int[] assignments) {}
    private record CraftingStep(IntegratedMachine machine, class_2960 recipeId, int operations) {
        private CraftingStep(class_2960 recipeId, int operations) {
            this(null, recipeId, operations);
        }

        /**
         * A step with no machine is a workbench craft.
         */
        private boolean crafting() {
            return machine == null;
        }
    }
    private record PlanningGuard(Map<String, PreferredRecipe> preferences, int integratedMachines, boolean hasWorkbench) {}
    private record DetailedCraftingPlan(List<CraftingStep> steps, PlannerState finalState, PlannerState sourceState) {}

    /**
     * A null machine marks a workbench plan; only the matching commit method accepts each kind.
     */
    public static final class PreparedCraftingStart {
        private final DetailedCraftingPlan plan;
        private final PlanningGuard guard;
        @Nullable
        private final IntegratedMachine machine;

        private PreparedCraftingStart(DetailedCraftingPlan plan, PlanningGuard guard, @Nullable IntegratedMachine machine) {
            this.plan = plan;
            this.guard = guard;
            this.machine = machine;
        }
    }

    private boolean canFitMachineOutputs(List<class_1799> outputs) {
        // Construction jobs skip the type-limit check.
        if (constructionJob != null) {
            return true;
        }
        // A set is used so that two outputs of the same new type count once against the type
        // limit.
        Set<StackKey> newTypes = new HashSet<>();
        for (class_1799 output : outputs) {
            StackKey key = findEquivalentStorageKey(output);
            // Storage is searched by equivalent key, but the reserved pool only by exact key.
            if (!contents.containsKey(key) && !reservedContents.containsKey(new StackKey(output))) {
                newTypes.add(key);
            }
        }
        return contents.size() + newTypes.size() <= getMaxTypes();
    }

    private boolean consumeMachineInputs(List<MachineIngredient> ingredients, class_3222 player) {
        if (!hasMachineInputs(ingredients, player)) {
            return false;
        }
        // While a job is active, inputs come only from the reserved pool and the player inventory
        // is skipped.
        Map<StackKey, Long> sourceMap = hasActiveJob() ? reservedContents : contents;
        for (MachineIngredient ingredient : ingredients) {
            long remaining = ingredient.count();
            Iterator<Map.Entry<StackKey, Long>> iterator = sourceMap.entrySet().iterator();
            while (iterator.hasNext() && remaining > 0L) {
                Map.Entry<StackKey, Long> entry = iterator.next();
                if (!ingredient.test().test(entry.getKey().displayStack())) {
                    continue;
                }
                long used = Math.min(remaining, entry.getValue());
                remaining -= used;
                // A drained entry is removed, not left at zero, because the map size is what
                // counts against the type limit.
                if (entry.getValue() == used) {
                    iterator.remove();
                } else {
                    entry.setValue(entry.getValue() - used);
                }
            }
            if (hasActiveJob()) {
                continue;
            }
            for (class_1799 stack : player.method_31548().field_7547) {
                if (remaining <= 0L) {
                    break;
                }
                if (!stack.method_7960() && ingredient.test().test(stack)) {
                    // The cast cannot overflow because the value is at most the stack's own count.
                    int used = (int) Math.min(remaining, stack.method_7947());
                    stack.method_7934(used);
                    remaining -= used;
                }
            }
        }
        return true;
    }

    private List<class_1799> prepareMachineOutputs(List<class_1799> sourceOutputs, class_3222 player) {
        // The recipe outputs are copied, so the NBT changes below never reach the recipe's own
        // stacks.
        List<class_1799> outputs = sourceOutputs.stream().map(class_1799::method_7972).toList();
        List<class_1799> available = new ArrayList<>();
        if (hasActiveJob()) {
            reservedContents.keySet().forEach(key -> available.add(key.displayStack()));
        } else {
            contents.keySet().forEach(key -> available.add(key.displayStack()));
            player.method_31548().field_7547.stream().filter(stack -> !stack.method_7960()).forEach(available::add);
        }
        for (class_1799 output : outputs) {
            // A built attacker takes the NBT of the first attacker found among the inputs, and
            // gets the range upgrade if any upgrade stack is available.
            if (output.method_31574(CompactStorageMod.MECHANICAL_ATTACKER_ITEM)) {
                class_1799 source = available.stream().filter(stack -> stack.method_31574(CompactStorageMod.MECHANICAL_ATTACKER_ITEM)).findFirst().orElse(class_1799.field_8037);
                if (!source.method_7960()) {
                    output.method_7980(source.method_7985() ? source.method_7969().method_10553() : null);
                }
                if (available.stream().anyMatch(stack -> stack.method_31574(CompactStorageMod.ATTACKER_RANGE_UPGRADE))) {
                    MechanicalAttackerBlockItem.setRangeUpgraded(output);
                }
            }
            if (!output.method_31574(CompactStorageMod.COMPACT_STORAGE_ITEM)) {
                continue;
            }
            class_1799 source = available.stream()
                    .filter(stack -> stack.method_31574(CompactStorageMod.COMPACT_STORAGE_ITEM)).findFirst().orElse(class_1799.field_8037);
            // A storage item keeps the NBT of the first storage item among the inputs, then gains
            // a flag for each machine that is also present.
            class_2487 itemNbt = source.method_7985() ? source.method_7969().method_10553() : new class_2487();
            class_2487 blockEntityNbt = itemNbt.method_10573("BlockEntityTag", 10)
                    ? itemNbt.method_10562("BlockEntityTag") : new class_2487();
            for (class_1799 ingredient : available) {
                class_2960 itemId = class_7923.field_41178.method_10221(ingredient.method_7909());
                if (itemId.equals(new class_2960("techreborn", "auto_crafting_table"))) {
                    blockEntityNbt.method_10556("HasWorkbench", true);
                }
                IntegratedMachine integrated = IntegratedMachine.byMachineItem(itemId);
                // Bits are combined with OR, so duplicates are harmless. ASSEMBLING is never
                // recorded.
                if (integrated != null && integrated != IntegratedMachine.ASSEMBLING) {
                    blockEntityNbt.method_10569("IntegratedMachines",
                            blockEntityNbt.method_10550("IntegratedMachines") | integrated.bit());
                }
            }
            itemNbt.method_10566("BlockEntityTag", blockEntityNbt);
            output.method_7980(itemNbt);
        }
        return outputs;
    }

    private record MachineIngredient(Predicate<class_1799> test, int count, List<class_1799> matchingStacks) {}

    private record MachineRecipeDefinition(List<MachineIngredient> ingredients, List<class_1799> outputs,
            class_1799 displayOutput, int time, int power, @Nullable Object sourceRecipe) {
        @Override
        @Nullable
        public Object sourceRecipe() {
            return sourceRecipe;
        }
    }

    private record CachedMachineDefinition(Object recipeIdentity, MachineRecipeDefinition definition) {}

    public record MachineRecipeView(class_2960 recipeId, class_1799 output, int maxCrafts) {}

    public CompletableFuture<PreparedCraftingStart> prepareCraftingStartAsync(class_3222 player, class_2960 recipeId,
            int requestedCrafts) {
        if (constructionJob != null)
            return CompletableFuture.completedFuture(null);
        // Only one job runs at a time, so both queues must be empty before a new one is planned.
        if (!hasWorkbench || field_11863 == null || !craftingQueue.isEmpty() || !machineQueue.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        class_8786<?> raw = field_11863.method_8433().method_8130(recipeId).orElse(null);
        if (raw == null || !(raw.comp_1933() instanceof class_3955 recipe)
                || recipe.method_8110(field_11863.method_30349()).method_7960()) {
            return CompletableFuture.completedFuture(null);
        }
        // The request is clamped to 1..1_000_000, so 0 becomes 1 and 5_000_000 becomes 1_000_000.
        int requested = Math.max(1, Math.min(1_000_000, requestedCrafts));
        PlanningGuard guard = createPlanningGuard();
        RecursiveCraftingPlanner planner = new RecursiveCraftingPlanner(player);
        return submitPlanning(() -> {
            DetailedCraftingPlan plan = planner.createDetailedPlan(recipeId, requested,
                    20000);
            // No plan, or a plan with no steps, completes the future with null.
            return plan == null || plan.steps.isEmpty() ? null
                    : new PreparedCraftingStart(plan, guard, null);
        }, null);
    }

    public CompletableFuture<PreparedCraftingStart> prepareMachineStartAsync(class_3222 player,
            IntegratedMachine machine, class_2960 recipeId, int requestedOperations) {
        if (constructionJob != null)
            return CompletableFuture.completedFuture(null);
        if (!isMachineOperational(machine) || field_11863 == null || !machineQueue.isEmpty() || !craftingQueue.isEmpty()
                || machine == IntegratedMachine.RECYCLER || getMachineRecipe(machine, recipeId) == null) {
            return CompletableFuture.completedFuture(null);
        }
        int requested = Math.max(1, Math.min(1_000_000, requestedOperations));
        PlanningGuard guard = createPlanningGuard();
        RecursiveCraftingPlanner planner = new RecursiveCraftingPlanner(player);
        return submitPlanning(() -> {
            DetailedCraftingPlan plan = planner.createDetailedMachinePlan(machine, recipeId,
                    requested, 20000);
            return plan == null || plan.steps.isEmpty() ? null
                    : new PreparedCraftingStart(plan, guard, machine);
        }, null);
    }

    public boolean commitPreparedCraftingStart(class_3222 player, PreparedCraftingStart prepared) {
        if (constructionJob != null)
            return false;
        // A prepared plan is only accepted if preferences, integrated machines and the workbench
        // flag still match the snapshot taken at planning time. Reservation is the last check, so
        // a plan rejected for any other reason reserves nothing.
        if (prepared == null || prepared.machine != null || !craftingQueue.isEmpty()
                || !machineQueue.isEmpty() || !createPlanningGuard().equals(prepared.guard)
                || !reservePlanMaterials(player, prepared.plan)) {
            return false;
        }
        craftingQueue.addAll(prepared.plan.steps);
        activeCraftingPlayer = player.method_5667();
        // The total counts every operation of every step; for example, steps of 3 and 2 operations
        // give 5.
        craftingRemaining = prepared.plan.steps.stream().mapToInt(CraftingStep::operations).sum();
        craftingProgress = 0;
        resetCraftingPauseNotification();
        logPlannedCraftStart(player, prepared.plan);
        method_5431();
        return true;
    }

    public boolean commitPreparedMachineStart(class_3222 player, PreparedCraftingStart prepared) {
        if (constructionJob != null)
            return false;
        // Same as the crafting commit, but only a plan that names a machine is accepted here.
        if (prepared == null || prepared.machine == null || !machineQueue.isEmpty()
                || !craftingQueue.isEmpty() || !createPlanningGuard().equals(prepared.guard)
                || !reservePlanMaterials(player, prepared.plan)) {
            return false;
        }
        machineQueue.addAll(prepared.plan.steps);
        activeMachinePlayer = player.method_5667();
        machineRemaining = prepared.plan.steps.stream().mapToInt(CraftingStep::operations).sum();
        machineNeededTicks = 0;
        machineProgress = 0;
        resetMachinePauseNotification();
        logPlannedCraftStart(player, prepared.plan);
        method_5431();
        return true;
    }

    private PlanningGuard createPlanningGuard() {
        // Map.copyOf takes a snapshot, so later preference edits cannot change a stored guard, and
        // record equality compares the contents.
        return new PlanningGuard(Map.copyOf(recipePreferences), integratedMachines, hasWorkbench);
    }

    public boolean startCrafting(class_3222 player, class_2960 recipeId, int requestedCrafts) {
        if (constructionJob != null) return false;
        if (!hasWorkbench || field_11863 == null || !craftingQueue.isEmpty() || !machineQueue.isEmpty()) return false;
        class_8786<?> raw = field_11863.method_8433().method_8130(recipeId).orElse(null);
        if (raw == null || !(raw.comp_1933() instanceof class_3955 recipe)) return false;
        class_1799 output = recipe.method_8110(field_11863.method_30349());
        if (output.method_7960()) return false;
        int requested = Math.max(1, Math.min(1_000_000, requestedCrafts));
        RecursiveCraftingPlanner planner = new RecursiveCraftingPlanner(player);
        int maxCrafts = planner.getMaxCrafts(recipeId, getDirectCraftingMaximum(recipe, player));
        if (maxCrafts <= 0) return false;
        // The synchronous start caps the request at what can actually be crafted right now.
        int targetCrafts = Math.min(requested, maxCrafts);
        DetailedCraftingPlan plan = planner.createDetailedPlan(recipeId, targetCrafts, 20000);
        if (plan == null || plan.steps.isEmpty() || !reservePlanMaterials(player, plan)) {
            return false;
        }
        List<CraftingStep> steps = plan.steps;
        craftingQueue.addAll(steps);
        activeCraftingPlayer = player.method_5667();
        craftingRemaining = steps.stream().mapToInt(CraftingStep::operations).sum();
        craftingProgress = 0;
        resetCraftingPauseNotification();
        logPlannedCraftStart(player, plan);
        method_5431();
        return true;
    }

    /**
     * Stopping a crafting job also aborts any construction it belongs to.
     */
    public void stopCrafting() {
        resetCraftingPauseNotification();
        if (constructionJob != null) abortConstruction();
        clearCraftingJob();
    }

    private void tickCrafting() {
        // A paused construction freezes all crafting progress.
        if (constructionJob != null && constructionPaused) return;
        if (craftingQueue.isEmpty() || craftingRemaining <= 0 || field_11863 == null || activeCraftingPlayer == null) return;
        if (field_11863.method_8503() == null) return;
        class_3222 player = field_11863.method_8503().method_3760().method_14602(activeCraftingPlayer);
        // If the player is offline the job simply waits; nothing is cleared.
        if (player == null) return;
        CraftingStep step = craftingQueue.peekFirst();
        if (step.crafting()) {
            class_8786<?> raw = field_11863.method_8433().method_8130(step.recipeId()).orElse(null);
            if (raw == null || !(raw.comp_1933() instanceof class_3955 recipe)) {
                pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_recipe_missing", step.machine()));
                clearCraftingJob();
                StorageNetworking.sendCraftingStatusToViewers(this);
                return;
            }
            class_1799 output = recipe.method_8110(field_11863.method_30349()).method_7972();
            output.method_54466(field_11863);
            if (output.method_7960()) {
                pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_recipe_missing", step.machine()));
                clearCraftingJob();
                StorageNetworking.sendCraftingStatusToViewers(this);
                return;
            }
            craftingNeededTicks = getWorkbenchCraftTicks();
            StackKey outputKey = findEquivalentStorageKey(output);
            // The storage-full pause only applies when the output would need a new type slot.
            if (constructionJob == null && !contents.containsKey(outputKey)
                    && !reservedContents.containsKey(new StackKey(output)) && contents.size() >= getMaxTypes()) {
                pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_storage_full", null)); return;
            }
            CraftingPlan plan = null;
            // The workbench plan is only built on the final tick, so inputs are picked only when
            // the craft actually completes; earlier ticks take energy without touching items.
            if (craftingProgress + 1 >= craftingNeededTicks) {
                plan = createCraftingPlan(recipe, player);
                if (plan == null) {
                    pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_no_inputs", null));
                    // stay on the last tick so the craft finishes as soon as inputs are back
                    craftingProgress = craftingNeededTicks - 1;
                    return;
                }
            }
            // Energy is taken only after every pause check passes, so a paused tick costs nothing.
            long workbenchEnergy = getWorkbenchEnergyCostForTick(craftingProgress);
            if (energyStorage.amount < workbenchEnergy) {
                pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_no_energy", null)); return;
            }
            energyStorage.amount -= workbenchEnergy;
            if (++craftingProgress < craftingNeededTicks) {
                resumeCrafting();
                method_5431(); return;
            }
            resumeCrafting();
            consumeCraftingPlan(plan, player);
            addReserved(output, output.method_7947());
        } else {
            MachineRecipeDefinition definition = getMachineRecipe(step.machine(), step.recipeId());
            if (definition == null) {
                pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_recipe_missing", step.machine())); clearCraftingJob(); StorageNetworking.sendCraftingStatusToViewers(this); return;
            }
            // Fluid is checked first, then room is made for the replicator, and only then is the
            // linked machine checked as runnable.
            if (!ensureLinkedRecipeFluid(step.machine(), definition, player)) {
                pauseCrafting(player, fluidStoppedReason(step.machine(), definition)); return;
            }
            makeRoomForReplicator(step.machine(), definition);
            if (!canRunLinkedRecipe(step.machine(), definition)) {
                pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_machine_invalid", step.machine())); return;
            }
            craftingNeededTicks = adjustedMachineTime(step.machine(), definition.time());
            long energyPerTick = adjustedMachinePower(step.machine(), definition.power());
            if (!hasMachineInputs(definition.ingredients(), player)) {
                pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_no_inputs", step.machine())); return;
            }
            if (!canFitMachineOutputs(definition.outputs())) {
                pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_storage_full", step.machine())); return;
            }
            if (!useMachineEnergy(step.machine(), definition, energyPerTick, craftingProgress)) {
                pauseCrafting(player, stoppedReason(step.machine().isAlloyForgery() ? "message.ozzz_digital_storage.job_no_fuel" : "message.ozzz_digital_storage.job_no_energy", step.machine())); return;
            }
            resumeCrafting();
            if (++craftingProgress < craftingNeededTicks) {
                method_5431(); return;
            }
            List<class_1799> outputs = prepareMachineOutputs(definition.outputs(), player);
            if (step.machine() == IntegratedMachine.RECYCLER) {
                // With chance N (at least 1), output is produced only when a draw in 0..N-1 equals
                // 1, so roughly once in N runs. With N of 1 or less, output is always produced.
                int chance = Math.max(1, TechRebornConfig.recyclerChance);
                boolean produced = chance <= 1 || field_11863.field_9229.method_43048(chance) == 1;
                if (!produced) outputs = List.of();
            }
            // The linked recipe is finished before inputs are consumed. On either failure,
            // progress stays on the last tick so the next tick retries completion straight away.
            if (!finishLinkedRecipe(step.machine(), definition)) {
                pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_machine_invalid", step.machine())); craftingProgress = craftingNeededTicks - 1; return;
            }
            if (!consumeMachineInputs(definition.ingredients(), player)) {
                pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_no_inputs", step.machine())); craftingProgress = craftingNeededTicks - 1; return;
            }
            for (class_1799 output : outputs) addReserved(output, output.method_7947());
        }
        craftingProgress = 0;
        craftingRemaining--;
        if (constructionJob != null) { constructionOperations++; deliverConstruction(); }
        // Steps are immutable records, so a step with several operations is replaced at the head
        // by a copy with one fewer operation.
        if (step.operations() <= 1) {
            craftingQueue.removeFirst();
        } else {
            craftingQueue.removeFirst();
            craftingQueue.addFirst(new CraftingStep(step.machine(), step.recipeId(), step.operations() - 1));
        }
        // Finishing the last operation clears the job, which also returns the reserved items to
        // storage.
        if (craftingRemaining <= 0) clearCraftingJob();
        method_5431(); StorageNetworking.sendCraftingStatusToViewers(this);
    }

    private void clearCraftingJob() {
        // Construction is only aborted when deliveries are still pending.
        if (constructionJob != null && !constructionDeliveries.isEmpty()) abortConstruction();
        craftingQueue.clear();
        activeCraftingPlayer = null;
        craftingRemaining = 0;
        craftingProgress = 0;
        craftingNeededTicks = 0;
        returnReservedToStorage();
        method_5431();
    }

    private CraftingPlan createCraftingPlan(class_3955 recipe, class_3222 player) {
        // Empty ingredients are dropped so blank grid cells need no source. A recipe with only
        // empty ingredients gives no plan.
        List<class_1856> ingredients = recipe.method_8117().stream().filter(ingredient -> !ingredient.method_8103()).toList();
        if (ingredients.isEmpty()) return null;
        List<CraftingSource> sources = getCraftingSources(player);
        // These are working copies of the source counts; the search decrements them, so the real
        // counts are only touched when the plan is consumed.
        long[] remaining = sources.stream().mapToLong(source -> source.count).toArray();
        int[] assignments = new int[ingredients.size()];
        if (!assignIngredient(ingredients, sources, remaining, assignments, 0)) return null;
        return new CraftingPlan(sources, assignments);
    }

    // Backtracking search that gives every ingredient a source with an item left
    private boolean assignIngredient(List<class_1856> ingredients, List<CraftingSource> sources, long[] remaining, int[] assignments, int ingredientIndex) {
        if (ingredientIndex >= ingredients.size()) return true;
        class_1856 ingredient = ingredients.get(ingredientIndex);
        for (int sourceIndex = 0; sourceIndex < sources.size(); sourceIndex++) {
            if (remaining[sourceIndex] <= 0L || !ingredient.method_8093(sources.get(sourceIndex).stack)) continue;
            remaining[sourceIndex]--;
            assignments[ingredientIndex] = sourceIndex;
            if (assignIngredient(ingredients, sources, remaining, assignments, ingredientIndex + 1)) return true;
            // Give the item back before trying the next source, so a failed branch leaves the
            // counts as they were.
            remaining[sourceIndex]++;
        }
        return false;
    }

}
