package ru.jalneren.compactstorage.block;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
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
     * Only the head step of each queue is counted in energy use.
     */
    private final ArrayDeque<CraftingStep> craftingQueue = new ArrayDeque<>();
    private final ArrayDeque<CraftingStep> machineQueue = new ArrayDeque<>();

    /**
     * count is the amount needed per operation. matchingStacks is used to look up producers and to
     * detect source-only ingredients.
     */
    private record MachineIngredient(Predicate<class_1799> test, int count, List<class_1799> matchingStacks) {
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
            return sourceRecipe;
        }
    }

    /**
     * A null machine marks a crafting step. Any other value names the machine that runs the
     * recipe.
     */
    private record CraftingStep(@Nullable IntegratedMachine machine, class_2960 recipeId, int operations) {
        private CraftingStep(class_2960 recipeId, int operations) {
            this(null, recipeId, operations);
        }

        private boolean crafting() {
            return machine == null;
        }
    }

    private record ProductionRecipe(@Nullable IntegratedMachine machine, class_2960 recipeId, List<class_1799> outputs) {
    }

    private record PreferredRecipe(@Nullable IntegratedMachine machine, class_2960 recipeId) {
        @Nullable
        public IntegratedMachine machine() {
            return machine;
        }
    }

    private final class RecursiveCraftingPlanner {
        private final Map<class_2960, class_8786<class_3955>> recipesById = new LinkedHashMap<>();
        private final List<ProductionRecipe> productionRecipes = new ArrayList<>();
        private final Map<String, ProductionRecipe> productionByKey = new LinkedHashMap<>();
        private final Map<class_1792, List<ProductionRecipe>> productionByOutput = new LinkedHashMap<>();
        private final Map<StackKey, List<ProductionRecipe>> productionByExactOutput = new LinkedHashMap<>();
        private final Map<String, MachineRecipeDefinition> machineDefinitions = new LinkedHashMap<>();
        /**
         * Keyed by preferenceKey of an output. Looked up without a null check, so it must be set
         * before planning.
         */
        private Map<String, PreferredRecipe> preferredRecipes;
        /**
         * A null value makes every candidate cost 0, leaving ordering to the key string alone.
         */
        private Map<String, Integer> reachableProductionCosts;

        private void addProductionRecipe(ProductionRecipe production) {
            productionRecipes.add(production);
            productionByKey.put(productionKey(production.machine(), production.recipeId()), production);

            for (class_1799 output : production.outputs()) {
                productionByOutput.computeIfAbsent(output.method_7909(), unused -> new ArrayList<>()).add(production);
                productionByExactOutput.computeIfAbsent(new StackKey(output), unused -> new ArrayList<>()).add(production);
            }
        }

        @Nullable
        private MachineRecipeDefinition machineDefinition(IntegratedMachine machine, class_2960 recipeId) {
            return machineDefinitions.get(productionKey(machine, recipeId));
        }

        private boolean produce(
            @Nullable IntegratedMachine machine,
            class_2960 recipeId,
            int operations,
            PlannerState state,
            Set<String> visiting,
            PlanningBudget budget,
            int depth
        ) {
            if (operations <= 0) {
                return true;
            }

            // The depth limit of 32 and the shared budget stop deep or wide searches. Every call
            // takes one unit from the budget before doing any work.
            if (depth > 32 || !budget.take()) {
                return false;
            }

            String key = productionKey(machine, recipeId);
            ProductionRecipe production = productionByKey.get(key);

            if (production == null || !visiting.add(key)) {
                return false;
            }

            // Snapshot for rollback. On failure, consumed resources and added steps must not leak
            // into the caller's state.
            PlannerState before = state.copy();

            try {
                if (machine == null) {
                    class_8786<class_3955> entry = recipesById.get(recipeId);

                    if (entry == null) {
                        return false;
                    }

                    class_3955 recipe = (class_3955) entry.comp_1933();

                    // Each operation is planned on its own so that a remainder returned by one
                    // operation is available to the next. Outputs are added inside this loop, and
                    // the method returns early so the per-batch output loop below does not add
                    // them a second time.
                    if (hasStatefulCraftingRemainder(recipe)) {
                        // A stateful remainder must become available at the exact
                        // operation that consumes it.
                        for (int operation = 0; operation < operations; operation++) {
                            for (class_1856 ingredient : recipe.method_8117()) {
                                if (ingredient.method_8103()) {
                                    continue;
                                }

                                // A remainder left by an earlier operation is used before anything
                                // new is planned for this ingredient.
                                if (consumeIngredientWithRemainder(state, ingredient)) {
                                    continue;
                                }

                                // Exactly one unit per ingredient per operation, since this path
                                // plans a single operation at a time.
                                if (!satisfyPredicate(ingredient::method_8093, Arrays.asList(ingredient.method_8105()), 1L, state, visiting, budget, depth + 1)) {
                                    state.restore(before);
                                    return false;
                                }

                                class_1799 remainder = craftingRemainder(ingredient);

                                if (!remainder.method_7960()) {
                                    state.add(remainder, remainder.method_7947());
                                }
                            }

                            for (class_1799 output : production.outputs()) {
                                state.add(output, output.method_7947());
                            }
                        }

                        state.addStep(machine, recipeId, operations);
                        return true;
                    }

                    for (class_1856 ingredient : recipe.method_8117()) {
                        if (ingredient.method_8103()) {
                            continue;
                        }

                        // Each ingredient that is not skipped takes one unit per operation, so the
                        // whole batch needs `operations` units of it.
                        if (!satisfyPredicate(ingredient::method_8093, Arrays.asList(ingredient.method_8105()), operations, state, visiting, budget, depth + 1)) {
                            state.restore(before);
                            return false;
                        }
                    }

                    // Remainders are added only after every ingredient is secured, so this batch
                    // cannot use them as its own inputs.
                    addCraftingRemainders(state, recipe, operations);
                } else {
                    MachineRecipeDefinition definition = machineDefinition(machine, recipeId);

                    if (definition == null) {
                        return false;
                    }

                    for (MachineIngredient ingredient : definition.ingredients()) {
                        // The multiplication is done in long because count times up to 1,000,000
                        // operations can exceed int, for example 64 * 1,000,000 = 64,000,000 per
                        // batch and more when summed.
                        long needed = (long) ingredient.count() * operations;

                        if (!satisfyPredicate(ingredient.test(), ingredient.matchingStacks(), needed, state, visiting, budget, depth + 1)) {
                            state.restore(before);
                            return false;
                        }
                    }
                }

                for (class_1799 output : production.outputs()) {
                    state.add(output, (long) output.method_7947() * operations);
                }

                state.addStep(machine, recipeId, operations);
                return true;
            } finally {
                // The key is released on every exit, including early returns, so sibling branches
                // can use the same recipe again. Only recipes on the current path are blocked,
                // which prevents cycles.
                visiting.remove(key);
            }
        }

        private boolean satisfyPredicate(
            Predicate<class_1799> ingredient,
            List<class_1799> matchingStacks,
            long amount,
            PlannerState state,
            Set<String> visiting,
            PlanningBudget budget,
            int depth
        ) {
            PlannerState before = state.copy();
            // Existing resources are used first. consume returns the amount still missing, and 0
            // means the need is fully covered.
            long missing = state.consume(ingredient, amount);

            if (missing == 0L) {
                return true;
            }

            // Ingredients that only match source-preferred stacks are never produced.
            if (isSourceOnly(matchingStacks)) {
                state.restore(before);
                return false;
            }

            // All candidate recipes are evaluated against the state left after existing resources
            // are used up.
            PlannerState consumedExisting = state.copy();
            LinkedHashMap<String, ProductionRecipe> candidateMap = new LinkedHashMap<>();

            for (class_1799 matchingStack : matchingStacks) {
                List<ProductionRecipe> productions;

                // Stacks for which method_7985 is true are looked up by their exact StackKey.
                // Others are looked up by their method_7909 value alone.
                if (matchingStack.method_7985()) {
                    productions = productionByExactOutput.getOrDefault(new StackKey(matchingStack), List.of());
                } else {
                    productions = productionByOutput.getOrDefault(matchingStack.method_7909(), List.of());
                }

                for (ProductionRecipe production : productions) {
                    if (isExcludedAutomaticDependency(production)) {
                        continue;
                    }

                    candidateMap.putIfAbsent(productionKey(production.machine(), production.recipeId()), production);
                }
            }

            // An empty matching list makes every known production recipe a candidate. The output
            // filter below then decides which ones apply.
            List<ProductionRecipe> candidates = matchingStacks.isEmpty() ? productionRecipes : new ArrayList<>(candidateMap.values());
            // If any candidate is the preferred recipe for this ingredient, only preferred
            // candidates qualify and reachability is not checked. Otherwise only recipes in the
            // reachable set qualify.
            boolean ingredientHasPreference = candidates.stream()
                .anyMatch(production -> isPreferredProduction(production, ingredient));
            Set<String> reachableKeys = ingredientHasPreference ? Set.<String>of() : getReachableProductionKeys();
            List<ProductionRecipe> availableCandidates = new ArrayList<>();
            List<ProductionRecipe> directlyAvailableCandidates = new ArrayList<>();

            for (ProductionRecipe production : candidates) {
                long perOperation = production.outputs().stream()
                    .filter(ingredient)
                    .mapToLong(class_1799::method_7947)
                    .sum();

                String productionKey = productionKey(production.machine(), production.recipeId());

                if (perOperation <= 0L || isExcludedAutomaticDependency(production) || visiting.contains(productionKey)
                    || !matchesRecipePreference(production, ingredient)
                    || ingredientHasPreference && !isPreferredProduction(production, ingredient)
                    || !ingredientHasPreference && !reachableKeys.contains(productionKey)) {
                    continue;
                }

                availableCandidates.add(production);
                // Rounded-up division gives the number of operations. For example, missing 10 with
                // 4 per operation gives (10 + 3) / 4 = 3. The cap of 1,000,000 keeps the int cast
                // in range.
                int candidateOperations = (int) Math.min(1_000_000L, (missing + perOperation - 1L) / perOperation);

                if (canProduceDirectly(production, candidateOperations, consumedExisting)) {
                    directlyAvailableCandidates.add(production);
                }
            }

            // Cheapest reachable cost comes first, and ties are broken by key string so the order
            // is deterministic. Keys without a cost sort last. When no costs are known, all
            // candidates tie at 0.
            Comparator<ProductionRecipe> order = Comparator
                .comparingInt((ProductionRecipe production) -> reachableProductionCosts == null ? 0
                    : reachableProductionCosts.getOrDefault(productionKey(production.machine(), production.recipeId()), Integer.MAX_VALUE))
                .thenComparing(production -> productionKey(production.machine(), production.recipeId()));

            availableCandidates.sort(order);
            directlyAvailableCandidates.sort(order);

            // No single candidate covers the need from existing resources: combine up to
            // four candidates, each run as often as its available inputs allow.
            if (directlyAvailableCandidates.isEmpty()) {
                PlannerState combinedState = consumedExisting.copy();
                PlanningBudget combinedBudget = budget.copy();
                long combinedMissing = missing;
                int examinedCandidates = 0;

                for (ProductionRecipe production : availableCandidates) {
                    // At most four candidates are combined, which bounds the search.
                    if (++examinedCandidates > 4) {
                        break;
                    }

                    long perOperation = production.outputs().stream()
                        .filter(ingredient)
                        .mapToLong(class_1799::method_7947)
                        .sum();
                    int neededOperations = (int) Math.min(1_000_000L, (combinedMissing + perOperation - 1L) / perOperation);
                    // Each candidate runs only as many operations as the current inputs fully
                    // cover. The rest is left to the next candidates.
                    int operations = findDirectProductionMaximum(production, neededOperations, combinedState);

                    if (operations > 0 && produce(production.machine(), production.recipeId(), operations, combinedState, visiting, combinedBudget, depth + 1)) {
                        combinedMissing = combinedState.consume(ingredient, combinedMissing);

                        // Whatever is still missing is planned recursively from the combined
                        // state. The result is committed only if that plan succeeds.
                        if (combinedMissing == 0L || satisfyPredicate(ingredient, matchingStacks, combinedMissing, combinedState, visiting, combinedBudget, depth + 1)) {
                            state.restore(combinedState);
                            budget.restore(combinedBudget);
                            return true;
                        }
                    }
                }
            }

            // Candidates that can cover the whole need from existing resources are tried first.
            // Otherwise all available candidates are tried, one recipe at a time.
            List<ProductionRecipe> attempts = directlyAvailableCandidates.isEmpty() ? availableCandidates : directlyAvailableCandidates;
            int examinedCandidates = 0;

            for (ProductionRecipe production : attempts) {
                if (++examinedCandidates > 4) {
                    break;
                }

                long perOperation = production.outputs().stream()
                    .filter(ingredient)
                    .mapToLong(class_1799::method_7947)
                    .sum();

                String productionKey = productionKey(production.machine(), production.recipeId());

                if (perOperation <= 0L || visiting.contains(productionKey)) {
                    continue;
                }

                PlanningBudget attemptBudget = budget.copy();

                if (!attemptBudget.take()) {
                    break;
                }

                // Each attempt starts from the same post-stock state, so a failed attempt leaves
                // no trace.
                PlannerState attemptState = consumedExisting.copy();
                int operations = (int) Math.min(1_000_000L, (missing + perOperation - 1L) / perOperation);

                if (operations > 0
                    && produce(production.machine(), production.recipeId(), operations, attemptState, visiting, attemptBudget, depth + 1)
                    && attemptState.consume(ingredient, missing) == 0L) {
                    state.restore(attemptState);
                    return true;
                }
            }

            state.restore(before);
            return false;
        }

        /**
         * Returns true when no output matching the ingredient has a preference, or when one of
         * those preferences names this exact recipe. Machines are compared by identity.
         */
        private boolean matchesRecipePreference(ProductionRecipe production, Predicate<class_1799> ingredient) {
            boolean preferenced = false;

            for (class_1799 output : production.outputs()) {
                if (!ingredient.test(output)) {
                    continue;
                }

                PreferredRecipe preferred = preferredRecipes.get(preferenceKey(output));

                if (preferred == null) {
                    continue;
                }

                preferenced = true;

                if (preferred.machine() == production.machine() && preferred.recipeId().equals(production.recipeId())) {
                    return true;
                }
            }

            return !preferenced;
        }

        private boolean isExcludedAutomaticDependency(ProductionRecipe production) {
            return isTechRebornCellEmptyingRecipe(production.machine(), production.recipeId());
        }

        private boolean isSourceOnly(List<class_1799> matchingStacks) {
            // An empty list is never source-only.
            return !matchingStacks.isEmpty() && matchingStacks.stream()
                .allMatch(stack -> isSourcePreference(stack));
        }

        private boolean isPreferredProduction(ProductionRecipe production, Predicate<class_1799> ingredient) {
            for (class_1799 output : production.outputs()) {
                if (!ingredient.test(output)) {
                    continue;
                }

                PreferredRecipe preferred = preferredRecipes.get(preferenceKey(output));

                if (preferred != null && preferred.machine() == production.machine()
                    && preferred.recipeId().equals(production.recipeId())) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Checks only resources already present, with no recursive planning, and works on a copy
         * so the caller's state is unchanged.
         */
        private boolean canProduceDirectly(ProductionRecipe production, int operations, PlannerState availableState) {
            if (operations <= 0) {
                return false;
            }

            PlannerState state = availableState.copy();

            if (production.machine() == null) {
                class_8786<class_3955> entry = recipesById.get(production.recipeId());

                if (entry == null) {
                    return false;
                }

                class_3955 recipe = (class_3955) entry.comp_1933();

                if (hasStatefulCraftingRemainder(recipe)) {
                    for (int operation = 0; operation < operations; operation++) {
                        for (class_1856 ingredient : recipe.method_8117()) {
                            if (!ingredient.method_8103() && !consumeIngredientWithRemainder(state, ingredient)) {
                                return false;
                            }
                        }
                    }

                    return true;
                }

                for (class_1856 ingredient : recipe.method_8117()) {
                    if (!ingredient.method_8103() && state.consume(ingredient, operations) != 0L) {
                        return false;
                    }
                }

                return true;
            }

            MachineRecipeDefinition recipe = machineDefinition(production.machine(), production.recipeId());

            if (recipe == null) {
                return false;
            }

            for (MachineIngredient ingredient : recipe.ingredients()) {
                long needed = (long) ingredient.count() * operations;
                if (state.consume(ingredient.test(), needed) != 0L) {
                    return false;
                }
            }

            return true;
        }

        // Binary search for the largest operation count the available resources cover.
        private int findDirectProductionMaximum(ProductionRecipe production, int maximumOperations, PlannerState availableState) {
            if (maximumOperations <= 0 || !canProduceDirectly(production, 1, availableState)) {
                return 0;
            }

            int low = 1;
            int high = maximumOperations;

            while (low < high) {
                // Rounding the midpoint up ensures progress. With low 1 and high 2 the midpoint is
                // 2, whereas rounding down would repeat 1 forever.
                int middle = low + (high - low + 1) / 2;
                if (canProduceDirectly(production, middle, availableState)) {
                    low = middle;
                } else {
                    high = middle - 1;
                }
            }

            return low;
        }

        private long saturatingAdd(long first, long second) {
            // Clamps at Long.MAX_VALUE instead of wrapping, and only for a positive second value.
            return second > 0L && first > Long.MAX_VALUE - second ? Long.MAX_VALUE : first + second;
        }

        private long saturatingMultiply(long first, long second) {
            // A non-positive factor yields 0 rather than a negative or zero product.
            if (first <= 0L || second <= 0L) {
                return 0L;
            }

            return first > Long.MAX_VALUE / second ? Long.MAX_VALUE : first * second;
        }
    }

    private record DetailedCraftingPlan(List<CraftingStep> steps, PlannerState finalState, PlannerState sourceState) {
    }

    private static final class PlanningBudget {
        private int remaining;
        private final long deadlineNanos;

        private PlanningBudget(int operations) {
            remaining = operations;
            // The deadline is fixed at construction, 750 ms later. Every take after that fails,
            // whatever count remains.
            deadlineNanos = System.nanoTime() + 750_000_000L;
        }

        private boolean take() {
            // The count is decremented even on a failed take, so it can go below zero.
            return remaining-- > 0 && System.nanoTime() <= deadlineNanos;
        }

        private PlanningBudget copy() {
            return this;
        }

        private void restore(PlanningBudget other) {
        }

        private int remaining() {
            return remaining;
        }
    }

    private static final class PlannerState {
        /**
         * Resources are kept in insertion order, and consume walks that order, so resources added
         * earlier are used first.
         */
        private final LinkedHashMap<StackKey, Long> resources = new LinkedHashMap<>();
        private final ArrayList<CraftingStep> steps = new ArrayList<>();

        /**
         * The copy is independent for adds and removals. Keys, steps and Long values are shared,
         * and none of them is mutated in place here.
         */
        private PlannerState copy() {
            PlannerState copy = new PlannerState();
            copy.resources.putAll(resources);
            copy.steps.addAll(steps);
            return copy;
        }

        private void restore(PlannerState other) {
            resources.clear();
            resources.putAll(other.resources);
            steps.clear();
            steps.addAll(other.steps);
        }

        private void add(class_1799 stack, long amount) {
            if (stack.method_7960() || amount <= 0L) {
                return;
            }

            // A sum that wraps to a negative value is clamped to Long.MAX_VALUE.
            resources.merge(new StackKey(stack), amount, (a, b) -> {
                long result = a + b;
                return result < 0L ? Long.MAX_VALUE : result;
            });
        }

        private void removeExact(class_1799 stack) {
            if (!stack.method_7960()) {
                resources.remove(new StackKey(stack));
            }
        }

        private long consume(class_1856 ingredient, long amount) {
            return consume((Predicate<class_1799>) ingredient::method_8093, amount);
        }

        /**
         * Takes from matching entries until the amount is covered and drops entries that reach
         * zero. What was taken stays taken even when something is still missing, so callers
         * snapshot the state beforehand.
         */
        private long consume(Predicate<class_1799> ingredient, long amount) {
            long missing = amount;
            Iterator<Map.Entry<StackKey, Long>> iterator = resources.entrySet().iterator();

            while (iterator.hasNext() && missing > 0L) {
                Map.Entry<StackKey, Long> entry = iterator.next();
                class_1799 stack = entry.getKey().displayStack();

                if (!ingredient.test(stack)) {
                    continue;
                }

                long consumed = Math.min(missing, entry.getValue());
                missing -= consumed;
                long remaining = entry.getValue() - consumed;

                if (remaining == 0L) {
                    iterator.remove();
                } else {
                    entry.setValue(remaining);
                }
            }

            return missing;
        }

        /**
         * Removes one unit from the first matching entry. Returns class_1799.field_8037 when
         * nothing matches.
         */
        private class_1799 consumeOne(Predicate<class_1799> ingredient) {
            Iterator<Map.Entry<StackKey, Long>> iterator = resources.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<StackKey, Long> entry = iterator.next();
                class_1799 stack = entry.getKey().displayStack();

                if (!ingredient.test(stack)) {
                    continue;
                }

                long remaining = entry.getValue() - 1L;

                if (remaining == 0L) {
                    iterator.remove();
                } else {
                    entry.setValue(remaining);
                }

                return stack.method_46651(1);
            }

            return class_1799.field_8037;
        }

        /**
         * Same as consume, but reports each key and the amount taken from it, so the caller knows
         * which exact stacks were used.
         */
        private long consumeTracking(Predicate<class_1799> ingredient, long amount, BiConsumer<StackKey, Long> consumed) {
            long missing = amount;
            Iterator<Map.Entry<StackKey, Long>> iterator = resources.entrySet().iterator();

            while (iterator.hasNext() && missing > 0L) {
                Map.Entry<StackKey, Long> entry = iterator.next();

                if (!ingredient.test(entry.getKey().displayStack())) {
                    continue;
                }

                long taken = Math.min(missing, entry.getValue());
                consumed.accept(entry.getKey(), taken);
                missing -= taken;
                long remaining = entry.getValue() - taken;

                if (remaining == 0L) {
                    iterator.remove();
                } else {
                    entry.setValue(remaining);
                }
            }

            return missing;
        }

        // Consecutive steps of the same recipe are merged into one step.
        private void addStep(@Nullable IntegratedMachine machine, class_2960 recipeId, int operations) {
            // Machines are compared by identity. A step for a different machine or recipe in
            // between prevents merging.
            if (!steps.isEmpty() && steps.get(steps.size() - 1).machine() == machine
                && steps.get(steps.size() - 1).recipeId().equals(recipeId)) {
                CraftingStep previous = steps.remove(steps.size() - 1);
                steps.add(new CraftingStep(machine, recipeId, previous.operations() + operations));
            } else {
                steps.add(new CraftingStep(machine, recipeId, operations));
            }
        }
    }

    public boolean isPowered() {
        // The block is powered when any energy is stored, or when solar generation alone covers
        // the base use.
        return energyStorage.amount > 0L || getSolarGeneration() >= getEnergyUse();
    }

    public boolean hasRemoteControlModule() {
        return hasUpgrade(CompactStorageMod.REMOTE_CONTROL_MODULE) || hasInterdimensionalRemoteControlModule();
    }

    public boolean hasInterdimensionalRemoteControlModule() {
        return hasUpgrade(CompactStorageMod.INTERDIMENSIONAL_REMOTE_CONTROL_MODULE);
    }

    public boolean hasSolarPanelModule() {
        return hasUpgrade(CompactStorageMod.SOLAR_PANEL_MODULE) || hasUpgrade(CompactStorageMod.SOLAR_PANEL_MODULE_2);
    }

    public long getEnergyUse() {
        // Checked first because hasRemoteControlModule is also true when the interdimensional
        // module is present.
        if (hasInterdimensionalRemoteControlModule()) {
            return 600L;
        }

        return hasRemoteControlModule() ? 180L : 60L;
    }

    public long getTotalEnergyUsePerSecond() {
        long total = getEnergyUse();

        if (!craftingQueue.isEmpty()) {
            CraftingStep step = craftingQueue.peekFirst();

            if (step.crafting()) {
                total += getWorkbenchEnergyUsePerSecond();
            } else {
                MachineRecipeDefinition recipe = getMachineRecipe(step.machine(), step.recipeId());

                if (recipe != null && !step.machine().isAlloyForgery()) {
                    long perTick = adjustedMachinePower(step.machine(), recipe.power());
                    // Per-tick power times 20 gives the per-second value. The check clamps the
                    // total at Long.MAX_VALUE instead of overflowing.
                    total = perTick > (Long.MAX_VALUE - total) / 20L ? Long.MAX_VALUE : total + perTick * 20L;
                }
            }
        }

        if (!machineQueue.isEmpty()) {
            CraftingStep step = machineQueue.peekFirst();

            if (step.crafting()) {
                total += getWorkbenchEnergyUsePerSecond();
            } else {
                MachineRecipeDefinition recipe = getMachineRecipe(step.machine(), step.recipeId());

                // Alloy forgery steps add no machine power here, only the base use.
                if (recipe != null && !step.machine().isAlloyForgery()) {
                    long perTick = adjustedMachinePower(step.machine(), recipe.power());
                    total = perTick > (Long.MAX_VALUE - total) / 20L ? Long.MAX_VALUE : total + perTick * 20L;
                }
            }
        }

        return total;
    }
}
