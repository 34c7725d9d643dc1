package ru.jalneren.compactstorage.block;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1263;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1856;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3955;
import net.minecraft.class_8786;

import org.jetbrains.annotations.Nullable;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.machine.IntegratedMachine;

public final class CompactStorageBlockEntity extends class_2586 implements ExtendedScreenHandlerFactory, class_1263 {
    /**
     * Chosen as a preference, this id means the output is taken from storage and no recipe is
     * pinned.
     */
    public static final class_2960 SOURCE_RECIPE_PREFERENCE = CompactStorageMod.id("source_resource");

    private ReachabilityCacheKey reachabilityCacheKey;
    private Set<String> cachedReachableProductionKeys = Set.of();
    private Map<String, Integer> cachedReachableProductionCosts = Map.of();

    /**
     * When matchingStacks is empty, only the predicate describes what this ingredient accepts.
     */
    private record MachineIngredient(Predicate<class_1799> test, int count, List<class_1799> matchingStacks) {}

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
            return sourceRecipe;
        }
    }

    /**
     * A null machine marks a recipe taken from recipesById rather than from a machine definition.
     */
    private record ProductionRecipe(IntegratedMachine machine, class_2960 recipeId, List<class_1799> outputs) {}

    /**
     * Reachability depends only on the recipe set and the kinds of stored resources, not on their
     * amounts.
     */
    private record ReachabilityCacheKey(int recipeManagerIdentity, int productionKeysHash, Set<StackKey> resourceTypes) {}

    private record PreferredRecipe(@Nullable IntegratedMachine machine, class_2960 recipeId) {
        @Nullable
        public IntegratedMachine machine() {
            return machine;
        }
    }

    private record DetailedCraftingPlan(List<CraftingStep> steps, PlannerState finalState, PlannerState sourceState) {}

    // Limits planning both by work units and by a 750 ms wall-clock deadline.
    private static final class PlanningBudget {
        private int remaining;
        private final long deadlineNanos;

        private PlanningBudget(int remaining) {
            this.remaining = remaining;
            // The deadline is fixed at construction, 750 ms ahead.
            deadlineNanos = System.nanoTime() + 750000000L;
        }

        private boolean take() {
            // Post-decrement means every call spends a unit, even a failing one. With remaining 1
            // the first call returns true and leaves 0, and the second returns false and leaves
            // -1. remaining() can therefore report negative values.
            return remaining-- > 0 && System.nanoTime() <= deadlineNanos;
        }

        // The budget is shared between branches, so a copy is the same instance.
        private PlanningBudget copy() {
            return this;
        }

        private void restore(PlanningBudget other) {}

        private int remaining() {
            return remaining;
        }
    }

    private final class RecursiveCraftingPlanner {
        private final Map<class_2960, class_8786<class_3955>> recipesById = new LinkedHashMap<>();
        private final List<ProductionRecipe> productionRecipes = new ArrayList<>();
        private final Map<String, ProductionRecipe> productionByKey = new LinkedHashMap<>();
        private final Map<StackKey, List<ProductionRecipe>> productionByExactOutput = new LinkedHashMap<>();
        private final Map<String, PreferredRecipe> preferredRecipes;
        private final int recipeManagerIdentity;
        private final PlannerState initialState = new PlannerState();
        private Set<String> reachableProductionKeys;
        private Map<String, Integer> reachableProductionCosts;
        private int lastBudgetRemaining = 20000;
        private List<StoredEntry> lastPinnedMissing = List.of();
        private List<StoredEntry> lastPinnedMaterials = List.of();
        private boolean lastPinnedPreferenceUsed;
        private int pinnedWorkRemaining;
        private long pinnedDeadlineNanos;
        private boolean pinnedBudgetExhausted;

        /**
         * A per-planner result is checked first. After that comes the block-entity cache, and only
         * then a full cost search.
         */
        private Set<String> getReachableProductionKeys() {
            if (reachableProductionKeys != null) {
                return reachableProductionKeys;
            }

            // The resource key set is copied so that later changes to initialState cannot alter a
            // key already stored in the cache.
            ReachabilityCacheKey cacheKey = new ReachabilityCacheKey(
                    recipeManagerIdentity,
                    productionByKey.keySet().hashCode(),
                    Set.copyOf(initialState.resources.keySet())
            );
            // This cache lives on the block entity and is shared by planners, so reads and writes
            // lock on it. The search itself runs outside the lock, so two planners may compute at
            // once and the last write wins.
            synchronized (CompactStorageBlockEntity.this) {
                if (cacheKey.equals(reachabilityCacheKey)) {
                    reachableProductionKeys = cachedReachableProductionKeys;
                    reachableProductionCosts = cachedReachableProductionCosts;
                    return reachableProductionKeys;
                }
            }

            LinkedHashMap<StackKey, class_1799> reachableStacks = new LinkedHashMap<>();
            Set<class_1792> reachableItems = new HashSet<>();
            Map<StackKey, Integer> exactCosts = new LinkedHashMap<>();
            Map<class_1792, Integer> itemCosts = new LinkedHashMap<>();
            // Stored resources are reachable at cost 0, both by exact key and by item.
            for (StackKey key : initialState.resources.keySet()) {
                class_1799 stack = key.displayStack();
                reachableStacks.put(key, stack);
                reachableItems.add(stack.method_7909());
                exactCosts.put(key, 0);
                itemCosts.put(stack.method_7909(), 0);
            }

            Map<class_1792, List<ProductionRecipe>> dependents = new LinkedHashMap<>();
            List<ProductionRecipe> wildcardDependents = new ArrayList<>();
            for (ProductionRecipe production : productionRecipes) {
                Set<class_1792> inputItems = productionInputItems(production);
                // An empty input set, whether from an unknown recipe or ingredients listing no
                // stacks, is treated as depending on every item.
                if (inputItems.isEmpty()) {
                    wildcardDependents.add(production);
                } else {
                    for (class_1792 item : inputItems) {
                        dependents.computeIfAbsent(item, ignored -> new ArrayList<>()).add(production);
                    }
                }
            }

            Map<String, Integer> reachableRecipes = new LinkedHashMap<>();
            // Every recipe starts queued, and the queued set keeps the deque free of duplicates.
            ArrayDeque<ProductionRecipe> pending = new ArrayDeque<>(productionRecipes);
            Set<String> queued = productionRecipes.stream()
                    .map(production -> productionKey(production.machine(), production.recipeId()))
                    .collect(Collectors.toCollection(HashSet::new));
            while (!pending.isEmpty()) {
                ProductionRecipe production = pending.removeFirst();
                String key = productionKey(production.machine(), production.recipeId());
                // Cleared before the recipe is evaluated, so a cycle that lowers the cost of this
                // recipe's own inputs can queue it again.
                queued.remove(key);

                // A negative cost means some ingredient is not reachable yet. The recipe is
                // skipped for now and is queued again when an input item's cost changes.
                int inputCost = potentialInputsCost(production, itemCosts, exactCosts, reachableStacks);
                if (inputCost < 0) {
                    continue;
                }

                // A recipe's cost is its deepest ingredient plus one, not a sum. Inputs held in
                // storage give 1, and a recipe consuming that output gives 2. The cap keeps long
                // cycles from climbing forever.
                int recipeCost = Math.min(1_000_000, inputCost + 1);
                Integer previousRecipeCost = reachableRecipes.get(key);
                boolean recipeImproved = previousRecipeCost == null || recipeCost < previousRecipeCost;
                if (recipeImproved) {
                    reachableRecipes.put(key, recipeCost);
                }

                Set<class_1792> changedItems = new HashSet<>();
                for (class_1799 output : production.outputs()) {
                    class_1799 display = output.method_46651(1);
                    StackKey stackKey = new StackKey(display);
                    reachableStacks.putIfAbsent(stackKey, display);
                    reachableItems.add(display.method_7909());

                    // Both the exact-stack cost and the per-item cost are lowered. A change to
                    // either one wakes dependents.
                    Integer oldExactCost = exactCosts.get(stackKey);
                    if (oldExactCost == null || recipeCost < oldExactCost) {
                        exactCosts.put(stackKey, recipeCost);
                        changedItems.add(display.method_7909());
                    }

                    Integer oldItemCost = itemCosts.get(display.method_7909());
                    if (oldItemCost == null || recipeCost < oldItemCost) {
                        itemCosts.put(display.method_7909(), recipeCost);
                        changedItems.add(display.method_7909());
                    }
                }

                // Costs only ever fall and never go below 0, so re-queuing only on an improvement
                // is what makes this loop end.
                if (!recipeImproved && changedItems.isEmpty()) {
                    continue;
                }
                for (class_1792 changedItem : changedItems) {
                    enqueueReachabilityDependents(
                            dependents.getOrDefault(changedItem, List.of()),
                            pending,
                            queued
                    );
                }
                // Recipes with no listed input items can match anything through their predicate,
                // so any change may unlock them.
                if (!changedItems.isEmpty()) {
                    enqueueReachabilityDependents(wildcardDependents, pending, queued);
                }
            }

            // Published as copies in immutable maps before being shared through the cache.
            reachableProductionCosts = Map.copyOf(reachableRecipes);
            reachableProductionKeys = Set.copyOf(reachableRecipes.keySet());
            synchronized (CompactStorageBlockEntity.this) {
                reachabilityCacheKey = cacheKey;
                cachedReachableProductionKeys = reachableProductionKeys;
                cachedReachableProductionCosts = reachableProductionCosts;
            }
            return reachableProductionKeys;
        }

        private Set<class_1792> productionInputItems(ProductionRecipe production) {
            Set<class_1792> result = new HashSet<>();
            // A null machine means a recipe looked up in recipesById. An unknown id yields an
            // empty set.
            if (production.machine() == null) {
                class_8786<class_3955> entry = recipesById.get(production.recipeId());
                if (entry == null) {
                    return Set.of();
                }
                for (class_1856 ingredient : entry.comp_1933().method_8117()) {
                    // Ingredients for which method_8103 holds add no input and no cost.
                    if (ingredient.method_8103()) {
                        continue;
                    }
                    for (class_1799 matching : ingredient.method_8105()) {
                        result.add(matching.method_7909());
                    }
                }
                return result;
            }

            MachineRecipeDefinition definition = machineDefinition(production.machine(), production.recipeId());
            if (definition == null) {
                return Set.of();
            }
            for (MachineIngredient ingredient : definition.ingredients()) {
                for (class_1799 matching : ingredient.matchingStacks()) {
                    result.add(matching.method_7909());
                }
            }
            return result;
        }

        private void enqueueReachabilityDependents(
                List<ProductionRecipe> dependents,
                ArrayDeque<ProductionRecipe> pending,
                Set<String> queued
        ) {
            for (ProductionRecipe dependent : dependents) {
                String key = productionKey(dependent.machine(), dependent.recipeId());
                if (queued.add(key)) {
                    pending.addLast(dependent);
                }
            }
        }

        private int potentialInputsCost(
                ProductionRecipe production,
                Map<class_1792, Integer> itemCosts,
                Map<StackKey, Integer> exactCosts,
                Map<StackKey, class_1799> reachableStacks
        ) {
            int cost = 0;
            if (production.machine() == null) {
                class_8786<class_3955> entry = recipesById.get(production.recipeId());
                if (entry == null) {
                    // An unknown recipe is never reachable.
                    return -1;
                }
                for (class_1856 ingredient : entry.comp_1933().method_8117()) {
                    if (ingredient.method_8103()) {
                        continue;
                    }
                    int ingredientCost = potentialMatchCost(
                            ingredient::method_8093,
                            Arrays.asList(ingredient.method_8105()),
                            itemCosts,
                            exactCosts,
                            reachableStacks
                    );
                    if (ingredientCost < 0) {
                        return -1;
                    }
                    // The deepest ingredient decides the recipe cost.
                    cost = Math.max(cost, ingredientCost);
                }
                return cost;
            }

            MachineRecipeDefinition definition = machineDefinition(production.machine(), production.recipeId());
            if (definition == null) {
                return -1;
            }
            for (MachineIngredient ingredient : definition.ingredients()) {
                int ingredientCost = potentialMatchCost(
                        ingredient.test(),
                        ingredient.matchingStacks(),
                        itemCosts,
                        exactCosts,
                        reachableStacks
                );
                if (ingredientCost < 0) {
                    return -1;
                }
                cost = Math.max(cost, ingredientCost);
            }
            return cost;
        }

        private int potentialMatchCost(
                Predicate<class_1799> predicate,
                List<class_1799> matchingStacks,
                Map<class_1792, Integer> itemCosts,
                Map<StackKey, Integer> exactCosts,
                Map<StackKey, class_1799> reachableStacks
        ) {
            int best = Integer.MAX_VALUE;
            if (!matchingStacks.isEmpty()) {
                for (class_1799 matching : matchingStacks) {
                    // A listed stack for which method_7985 holds is looked up by exact key. Others
                    // use the cheapest cost of their item.
                    Integer cost = matching.method_7985()
                            ? exactCosts.get(new StackKey(matching))
                            : itemCosts.get(matching.method_7909());
                    if (cost != null) {
                        best = Math.min(best, cost);
                    }
                }
            } else {
                // With no listed stacks, the predicate is tested against every stack reached so
                // far.
                for (Map.Entry<StackKey, class_1799> entry : reachableStacks.entrySet()) {
                    if (predicate.test(entry.getValue())) {
                        best = Math.min(best, exactCosts.getOrDefault(entry.getKey(), Integer.MAX_VALUE));
                    }
                }
            }
            // Integer.MAX_VALUE marks that nothing matched. It is reported as -1.
            return best == Integer.MAX_VALUE ? -1 : best;
        }

        private boolean hasPotentialInputs(
                ProductionRecipe production,
                Set<class_1792> reachableItems,
                Map<StackKey, class_1799> reachableStacks
        ) {
            if (production.machine() == null) {
                class_8786<class_3955> entry = recipesById.get(production.recipeId());
                if (entry == null) {
                    return false;
                }
                for (class_1856 ingredient : entry.comp_1933().method_8117()) {
                    if (!ingredient.method_8103()
                            && !hasPotentialMatch(ingredient::method_8093, Arrays.asList(ingredient.method_8105()),
                            reachableItems, reachableStacks)) {
                        return false;
                    }
                }
                return true;
            }

            MachineRecipeDefinition definition = machineDefinition(production.machine(), production.recipeId());
            if (definition == null) {
                return false;
            }
            for (MachineIngredient ingredient : definition.ingredients()) {
                if (!hasPotentialMatch(ingredient.test(), ingredient.matchingStacks(), reachableItems, reachableStacks)) {
                    return false;
                }
            }
            return true;
        }

        private boolean hasPotentialMatch(
                Predicate<class_1799> predicate,
                List<class_1799> matchingStacks,
                Set<class_1792> reachableItems,
                Map<StackKey, class_1799> reachableStacks
        ) {
            // Listed stacks take priority. The predicate is only used when the list is empty.
            if (!matchingStacks.isEmpty()) {
                for (class_1799 matching : matchingStacks) {
                    if (matching.method_7985()) {
                        if (reachableStacks.containsKey(new StackKey(matching))) {
                            return true;
                        }
                    } else if (reachableItems.contains(matching.method_7909())) {
                        return true;
                    }
                }
                return false;
            }

            for (class_1799 reachable : reachableStacks.values()) {
                if (predicate.test(reachable)) {
                    return true;
                }
            }
            return false;
        }

        private List<CraftingStep> createMachinePlan(
                IntegratedMachine machine,
                class_2960 recipeId,
                int operations,
                int workLimit
        ) {
            DetailedCraftingPlan plan = createDetailedMachinePlan(machine, recipeId, operations, workLimit);
            return plan == null ? null : plan.steps();
        }

        private DetailedCraftingPlan createDetailedMachinePlan(
                IntegratedMachine machine,
                class_2960 recipeId,
                int operations,
                int workLimit
        ) {
            // Order matters. First comes a single step paid straight from storage, then the pinned
            // recipe chain, and only then the budgeted recursive search.
            DetailedCraftingPlan direct = createDirectMachinePlan(machine, recipeId, operations);
            if (direct != null) {
                return direct;
            }

            DetailedCraftingPlan deterministic =
                    createDeterministicMachinePlan(machine, recipeId, operations);
            if (deterministic != null) return deterministic;
            // A pinned preference that failed must not fall through to the search, which could
            // pick a different recipe than the one pinned.
            if (lastPinnedPreferenceUsed) return null;

            PlannerState state = initialState.copy();
            excludeExistingTargetOutputs(state, productionByKey.get(productionKey(machine, recipeId)));
            // Taken after exclusion, so material accounting is measured from the state the plan
            // actually starts from.
            PlannerState sourceState = state.copy();
            PlanningBudget budget = new PlanningBudget(workLimit);
            if (!produce(machine, recipeId, operations, state, new HashSet<>(), budget, 0)) {
                // Recorded on failure too, so callers can tell whether the budget ran out.
                lastBudgetRemaining = budget.remaining();
                return null;
            }
            lastBudgetRemaining = budget.remaining();
            return new DetailedCraftingPlan(List.copyOf(state.steps), state, sourceState);
        }

        private @Nullable DetailedCraftingPlan createDirectMachinePlan(
                IntegratedMachine machine,
                class_2960 recipeId,
                int operations
        ) {
            if (operations <= 0) return null;
            MachineRecipeDefinition definition = machineDefinition(machine, recipeId);
            ProductionRecipe production = productionByKey.get(productionKey(machine, recipeId));
            if (definition == null || production == null) return null;
            PlannerState state = initialState.copy();
            excludeExistingTargetOutputs(state, production);
            PlannerState sourceState = state.copy();
            for (MachineIngredient ingredient : definition.ingredients()) {
                long needed = saturatingMultiply(ingredient.count(), operations);
                // All or nothing: any shortfall after consuming from storage drops the whole
                // direct plan.
                if (state.consume(ingredient.test(), needed) != 0L) return null;
            }
            for (class_1799 output : production.outputs()) {
                state.add(output, saturatingMultiply(output.method_7947(), operations));
            }
            state.addStep(machine, recipeId, operations);
            return new DetailedCraftingPlan(List.copyOf(state.steps), state, sourceState);
        }

        private DetailedCraftingPlan createDetailedPlan(
                class_2960 recipeId,
                int operations,
                int workLimit
        ) {
            ProductionRecipe requested = productionByKey.get(productionKey(null, recipeId));
            // Only the first output is the target, so a recipe without outputs cannot be planned.
            if (requested == null || requested.outputs().isEmpty()) return null;
            DetailedCraftingPlan deterministic = createDeterministicPlan(requested, operations);
            if (deterministic != null) return deterministic;
            if (lastPinnedPreferenceUsed) return null;
            class_1799 requestedOutput = requested.outputs().get(0);
            StackKey requestedKey = new StackKey(requestedOutput);
            // The target amount is the first output's count times the operations requested.
            long requestedCount = saturatingMultiply(requestedOutput.method_7947(), operations);
            PlannerState state = initialState.copy();
            excludeExistingTargetOutputs(state, requested);
            PlannerState sourceState = state.copy();
            PlanningBudget budget = new PlanningBudget(workLimit);
            boolean complete = satisfyPredicate(
                    stack -> new StackKey(stack).equals(requestedKey),
                    List.of(requestedOutput.method_46651(1)),
                    requestedCount,
                    state,
                    new HashSet<>(),
                    budget,
                    0
            );
            lastBudgetRemaining = budget.remaining();
            // A complete result with no steps is rejected, so a request met only from stock is not
            // returned as a plan.
            return complete && !state.steps.isEmpty()
                    ? new DetailedCraftingPlan(List.copyOf(state.steps), state, sourceState)
                    : null;
        }

        private @Nullable DetailedCraftingPlan createDeterministicPlan(
                ProductionRecipe requested,
                int operations
        ) {
            if (operations <= 0 || requested.outputs().isEmpty()) return null;
            // The pinned work and deadline limits are reset on every call, as are the last
            // reported failure lists.
            pinnedWorkRemaining = 20000;
            pinnedDeadlineNanos = System.nanoTime() + 750000000L;
            pinnedBudgetExhausted = false;
            lastPinnedMissing = List.of();
            lastPinnedMaterials = List.of();
            lastPinnedPreferenceUsed = false;
            class_1799 requestedOutput = requested.outputs().get(0);
            StackKey requestedKey = new StackKey(requestedOutput);
            long requestedCount = saturatingMultiply(requestedOutput.method_7947(), operations);
            List<ProductionRecipe> alternatives = productionByExactOutput.getOrDefault(requestedKey, List.of());
            PreferredRecipe preference = preferredRecipes.get(preferenceKey(requestedOutput));
            // The source preference means no recipe is pinned. This returns null with
            // lastPinnedPreferenceUsed still false, so callers go on to the open search.
            if (preference != null && preference.recipeId().equals(SOURCE_RECIPE_PREFERENCE)) return null;
            if (preference != null) {
                lastPinnedPreferenceUsed = true;
                // Machines are compared by identity. A null preference machine matches only
                // null-machine candidates.
                alternatives = alternatives.stream()
                        .filter(candidate ->
                                candidate.machine() == preference.machine()
                                        && candidate.recipeId().equals(preference.recipeId()))
                        .toList();
            } else {
                // Without a preference only the requested recipe itself is tried, not other
                // recipes making the same output.
                alternatives = alternatives.stream()
                        .filter(candidate ->
                                candidate.machine() == requested.machine()
                                        && candidate.recipeId().equals(requested.recipeId()))
                        .toList();
            }

            for (ProductionRecipe alternative : alternatives) {
                long outputCount = alternative.outputs().stream()
                        .filter(output -> new StackKey(output).equals(requestedKey))
                        .mapToLong(class_1799::method_7947)
                        .sum();
                if (outputCount <= 0L) continue;
                // Ceiling division: 10 requested with 4 per operation gives (10 + 3) / 4 = 3
                // operations. The result is capped before the int cast.
                int requiredOperations = (int) Math.min(
                        1_000_000L,
                        (requestedCount + outputCount - 1L) / outputCount
                );
                PlannerState state = initialState.copy();
                excludeExistingTargetOutputs(state, requested);
                PlannerState sourceState = state.copy();
                LinkedHashMap<StackKey, Long> missing = new LinkedHashMap<>();
                // An alternative fails if resolution fails, anything is missing, the produced
                // stock cannot cover the request, or no step was added.
                if (!resolvePinnedProduction(
                        alternative.machine(),
                        alternative.recipeId(),
                        requiredOperations,
                        state,
                        new HashSet<>(),
                        missing,
                        0
                ) || !missing.isEmpty() || state.consume(
                        (Predicate<class_1799>) stack -> new StackKey(stack).equals(requestedKey),
                        requestedCount
                ) != 0L || state.steps.isEmpty()) {
                    // Failure details are overwritten by each failing alternative, so only the
                    // last one tried is kept.
                    ArrayList<StoredEntry> pinnedMissing = new ArrayList<>();
                    missing.forEach((key, count) -> pinnedMissing.add(
                            new StoredEntry(key.displayStack(), count)
                    ));
                    lastPinnedMissing = List.copyOf(pinnedMissing);
                    ArrayList<StoredEntry> pinnedMaterials = new ArrayList<>();
                    // The materials used are the drop per key from the starting state. Starting
                    // with 64 and ending with 40 reports 24.
                    sourceState.resources.forEach((key, initialCount) -> {
                        long remaining = state.resources.getOrDefault(key, 0L);
                        if (initialCount > remaining) {
                            pinnedMaterials.add(new StoredEntry(
                                    key.displayStack(),
                                    initialCount - remaining
                            ));
                        }
                    });
                    lastPinnedMaterials = List.copyOf(pinnedMaterials);
                    continue;
                }
                lastPinnedMissing = List.of();
                lastPinnedMaterials = List.of();
                return new DetailedCraftingPlan(List.copyOf(state.steps), state, sourceState);
            }
            return null;
        }

        private @Nullable DetailedCraftingPlan createDeterministicMachinePlan(
                IntegratedMachine machine,
                class_2960 recipeId,
                int operations
        ) {
            ProductionRecipe requested = productionByKey.get(productionKey(machine, recipeId));
            return requested == null ? null : createDeterministicPlan(requested, operations);
        }
    }

    // A step without a machine is a plain crafting-table recipe.
    private record CraftingStep(
            IntegratedMachine machine,
            class_2960 recipeId,
            int operations
    ) {
        private CraftingStep(class_2960 recipeId, int operations) {
            this(null, recipeId, operations);
        }

        /**
         * True exactly when the step has no machine.
         */
        private boolean crafting() {
            return machine == null;
        }

    }

}
