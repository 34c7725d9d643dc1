package ru.jalneren.compactstorage.block;

import java.util.ArrayList;
import java.util.Arrays;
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
import net.minecraft.class_1856;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3955;
import net.minecraft.class_7923;
import net.minecraft.class_8786;

import org.jetbrains.annotations.Nullable;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.machine.IntegratedMachine;

public final class CompactStorageBlockEntity extends class_2586 implements ExtendedScreenHandlerFactory, class_1263 {
    /**
     * This preference id means the item is taken from stored resources and never produced by a
     * recipe.
     */
    public static final class_2960 SOURCE_RECIPE_PREFERENCE = CompactStorageMod.id("source_resource");

    private int integratedMachines;

    public record CraftingPreview(List<StoredEntry> materials, List<StoredEntry> steps, long estimatedTicks) {
    }

    private record MissingExplanation(List<StoredEntry> missing, List<StoredEntry> materials) {
    }

    private record MachineIngredient(Predicate<class_1799> test, int count, List<class_1799> matchingStacks) {
    }

    private record MachineRecipeDefinition(List<MachineIngredient> ingredients, List<class_1799> outputs, class_1799 displayOutput, int time, int power, @Nullable Object sourceRecipe) {
        @Nullable
        public Object sourceRecipe() {
            return sourceRecipe;
        }
    }

    private record ProductionRecipe(IntegratedMachine machine, class_2960 recipeId, List<class_1799> outputs) {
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

        private final Map<String, PreferredRecipe> preferredRecipes;

        private final Map<String, Integer> adjustedMachineTimes = new LinkedHashMap<>();

        private final PlannerState initialState = new PlannerState();

        private Set<String> reachableProductionKeys;

        private Map<String, Integer> reachableProductionCosts;

        private int lastBudgetRemaining = 20000;

        private List<StoredEntry> lastPinnedMissing = List.of();

        private List<StoredEntry> lastPinnedMaterials = List.of();

        /**
         * Materials are the net decrease from the source state to the final state. Intermediates
         * that were produced and then used up do not appear.
         */
        private CraftingPreview buildPreview(DetailedCraftingPlan plan, List<StoredEntry> directOutputs) {
            List<StoredEntry> materialEntries = new ArrayList<>();
            plan.sourceState().resources.forEach((key, initialCount) -> {
                long finalCount = plan.finalState().resources.getOrDefault(key, 0L);

                if (initialCount > finalCount) {
                    materialEntries.add(new StoredEntry(key.displayStack(), initialCount - finalCount));
                }
            });

            List<StoredEntry> outputEntries = new ArrayList<>();
            for (CraftingStep step : plan.steps()) {
                ProductionRecipe production = productionByKey.get(productionKey(step.machine(), step.recipeId()));

                // Steps whose production key no longer resolves contribute no outputs.
                if (production == null) {
                    continue;
                }

                for (class_1799 output : production.outputs()) {
                    outputEntries.add(new StoredEntry(output.method_46651(1), (long) output.method_7947() * step.operations()));
                }
            }

            outputEntries.addAll(directOutputs);

            return new CraftingPreview(List.copyOf(materialEntries), List.copyOf(outputEntries), estimateSnapshotPlanTicks(plan.steps()));
        }

        /**
         * Crafting steps use the workbench time. Machine steps use their adjusted time, defaulting
         * to 20 ticks per operation. For example, 3 operations at 20 ticks add 60. Sums saturate
         * instead of overflowing.
         */
        private long estimateSnapshotPlanTicks(List<CraftingStep> steps) {
            long ticks = 0;

            for (CraftingStep step : steps) {
                int ticksPerOperation;

                if (step.crafting()) {
                    ticksPerOperation = getWorkbenchCraftTicks();
                } else {
                    int baseTime = adjustedMachineTimes.getOrDefault(productionKey(step.machine(), step.recipeId()), 20);
                    ticksPerOperation = baseTime;
                }

                ticks = saturatingAdd(ticks, saturatingMultiply(ticksPerOperation, step.operations()));
            }

            return ticks;
        }

        private MissingExplanation explainMissing(@Nullable IntegratedMachine machine, class_2960 recipeId) {
            // A pinned result takes precedence over any fresh search.
            if (!lastPinnedMissing.isEmpty()) {
                return new MissingExplanation(lastPinnedMissing, lastPinnedMaterials);
            }

            ProductionRecipe requested = productionByKey.get(productionKey(machine, recipeId));

            if (requested == null || requested.outputs().isEmpty()) {
                return new MissingExplanation(List.of(), List.of());
            }

            class_1799 requestedOutput = requested.outputs().get(0);
            StackKey requestedKey = new StackKey(requestedOutput);
            // A null machine means a crafting recipe was requested. In that case, every production
            // with the same exact first output is an alternative. A machine request is explained
            // only by itself.
            List<ProductionRecipe> alternatives = machine == null
                    ? productionByExactOutput.getOrDefault(requestedKey, List.of())
                    : List.of(requested);
            PreferredRecipe preference = preferredRecipes.get(preferenceKey(requestedOutput));

            // When the preference says to take the item from source, the target itself is reported
            // as missing instead of any recipe inputs.
            if (machine == null && preference != null && preference.recipeId().equals(SOURCE_RECIPE_PREFERENCE)) {
                MissingExplanation sourceOnlyResult = new MissingExplanation(List.of(new StoredEntry(requestedOutput.method_46651(1), requestedOutput.method_7947())), List.of());
                return deepenMissingExplanation(sourceOnlyResult);
            }

            if (machine == null && preference != null) {
                // Machines are compared by identity, so only the exact preferred machine and
                // recipe remain.
                alternatives = alternatives.stream()
                        .filter(candidate -> candidate.machine() == preference.machine() && candidate.recipeId().equals(preference.recipeId()))
                        .toList();
            }

            MissingExplanation best = null;
            long bestMissing = Long.MAX_VALUE;

            for (ProductionRecipe alternative : alternatives) {
                long yieldPerRun = alternative.outputs().stream()
                        .filter(output -> new StackKey(output).equals(requestedKey))
                        .mapToLong(class_1799::method_7947)
                        .sum();

                if (yieldPerRun <= 0) {
                    continue;
                }

                // This is the ceiling of count / yield, at least 1. For example, 9 wanted at 4 per
                // run gives 3 operations.
                int operations = (int) Math.max(1L, (requestedOutput.method_7947() + yieldPerRun - 1) / yieldPerRun);
                PlannerState state = initialState.copy();
                // Existing target outputs are excluded before sourceState is copied. Because of
                // this, they are not counted as consumed materials.
                excludeExistingTargetOutputs(state, requested);
                PlannerState sourceState = state.copy();
                LinkedHashMap<StackKey, Long> missing = new LinkedHashMap<>();
                boolean complete = explainProduction(
                        alternative.machine(),
                        alternative.recipeId(),
                        operations,
                        state,
                        new HashSet<>(),
                        missing,
                        0
                );

                // A complete plan with nothing missing gives no explanation, so it is skipped.
                if (!complete && missing.isEmpty()) {
                    continue;
                }

                List<StoredEntry> missingEntries = new ArrayList<>();
                missing.forEach((key, count) -> missingEntries.add(new StoredEntry(key.displayStack(), count)));

                List<StoredEntry> materialEntries = new ArrayList<>();
                sourceState.resources.forEach((key, initialCount) -> {
                    long remaining = state.resources.getOrDefault(key, 0L);

                    if (initialCount > remaining) {
                        materialEntries.add(new StoredEntry(key.displayStack(), initialCount - remaining));
                    }
                });

                long missingScore = missing.values().stream().reduce(0L, CompactStorageBlockEntity::saturatingCountAdd);

                // Prefer the alternative with the fewest missing items, then the one using fewer material kinds
                if (best == null || missingScore < bestMissing || (missingScore == bestMissing && materialEntries.size() < best.materials().size())) {
                    bestMissing = missingScore;
                    best = new MissingExplanation(List.copyOf(missingEntries), List.copyOf(materialEntries));
                }
            }

            if (best != null && !best.missing().isEmpty()) {
                return deepenMissingExplanation(best);
            }

            // If no alternative left anything missing, one operation's direct inputs are checked.
            // If those are also present, the target itself is reported as missing.
            ProductionRecipe fallback = alternatives.isEmpty() ? requested : alternatives.get(0);
            MissingExplanation direct = explainDirectMissing(fallback, 1);

            if (!direct.missing().isEmpty()) {
                return deepenMissingExplanation(direct);
            }

            MissingExplanation target = new MissingExplanation(List.of(new StoredEntry(requestedOutput.method_46651(1), requestedOutput.method_7947())), direct.materials());

            return deepenMissingExplanation(target);
        }

        /**
         * This expands each missing entry into the deeper items that would be needed to produce
         * it.
         */
        private MissingExplanation deepenMissingExplanation(MissingExplanation base) {
            if (base.missing().isEmpty()) {
                return base;
            }

            // Materials already claimed by the base explanation are removed first, so the
            // expansion cannot reuse them.
            PlannerState remaining = initialState.copy();

            for (StoredEntry material : base.materials()) {
                StackKey key = new StackKey(material.stack());

                remaining.consume(stack -> new StackKey(stack).equals(key), material.count());
            }

            PlannerState beforeExpansion = remaining.copy();
            LinkedHashMap<StackKey, Long> leaves = new LinkedHashMap<>();

            for (StoredEntry entry : base.missing()) {
                class_1799 target = entry.stack().method_46651(1);
                StackKey targetKey = new StackKey(target);
                boolean expanded = explainPredicate(
                        stack -> new StackKey(stack).equals(targetKey),
                        List.of(target),
                        entry.count(),
                        remaining,
                        new HashSet<>(),
                        leaves,
                        0
                );

                // An entry that cannot be expanded stays as a leaf with its full count.
                if (!expanded) {
                    leaves.merge(targetKey, entry.count(), CompactStorageBlockEntity::saturatingCountAdd);
                }
            }

            List<StoredEntry> missing = new ArrayList<>();
            leaves.forEach((leafKey, count) -> missing.add(new StoredEntry(leafKey.displayStack(), count)));

            if (missing.isEmpty()) {
                return base;
            }

            // The returned materials are the base materials plus whatever the expansion consumed.
            LinkedHashMap<StackKey, Long> materials = new LinkedHashMap<>();
            for (StoredEntry material : base.materials()) {
                materials.merge(new StackKey(material.stack()), material.count(), CompactStorageBlockEntity::saturatingCountAdd);
            }
            beforeExpansion.resources.forEach((materialKey, initialCount) -> {
                long finalCount = remaining.resources.getOrDefault(materialKey, 0L);

                if (initialCount > finalCount) {
                    materials.merge(materialKey, initialCount - finalCount, CompactStorageBlockEntity::saturatingCountAdd);
                }
            });

            List<StoredEntry> materialEntries = new ArrayList<>();
            materials.forEach((materialKey, count) -> materialEntries.add(new StoredEntry(materialKey.displayStack(), count)));

            return new MissingExplanation(List.copyOf(missing), List.copyOf(materialEntries));
        }

        /**
         * This is a one-level check with no recursion. Shortfalls with no representative stack are
         * dropped. An unknown recipe or machine definition gives an empty explanation.
         */
        private MissingExplanation explainDirectMissing(ProductionRecipe production, int operations) {
            PlannerState state = initialState.copy();
            PlannerState sourceState = state.copy();
            LinkedHashMap<StackKey, Long> missing = new LinkedHashMap<>();

            if (production.machine() == null) {
                class_8786<class_3955> entry = recipesById.get(production.recipeId());

                if (entry == null) {
                    return new MissingExplanation(List.of(), List.of());
                }
                for (class_1856 ingredient : entry.comp_1933().method_8117()) {
                    // Empty ingredients are blank slots and need nothing.
                    if (ingredient.method_8103()) {
                        continue;
                    }

                    long absent = state.consume((Predicate<class_1799>) ingredient::method_8093, operations);

                    if (absent > 0) {
                        class_1799 representative = Arrays.stream(ingredient.method_8105())
                                .findFirst()
                                .map(stack -> stack.method_46651(1))
                                .orElse(class_1799.field_8037);

                        if (!representative.method_7960()) {
                            missing.merge(new StackKey(representative), absent, CompactStorageBlockEntity::saturatingCountAdd);
                        }
                    }
                }
            } else {
                MachineRecipeDefinition definition = machineDefinition(production.machine(), production.recipeId());

                if (definition == null) {
                    return new MissingExplanation(List.of(), List.of());
                }
                for (MachineIngredient ingredient : definition.ingredients()) {
                    long absent = state.consume(ingredient.test(), (long) ingredient.count() * operations);

                    if (absent > 0 && !ingredient.matchingStacks().isEmpty()) {
                        missing.merge(new StackKey(ingredient.matchingStacks().get(0).method_46651(1)), absent, CompactStorageBlockEntity::saturatingCountAdd);
                    }
                }
            }

            List<StoredEntry> missingEntries = new ArrayList<>();
            missing.forEach((key, count) -> missingEntries.add(new StoredEntry(key.displayStack(), count)));

            List<StoredEntry> materialEntries = new ArrayList<>();
            sourceState.resources.forEach((key, count) -> {
                long remaining = state.resources.getOrDefault(key, 0L);
                long used = count - remaining;

                if (used > 0) {
                    materialEntries.add(new StoredEntry(key.displayStack(), used));
                }
            });

            return new MissingExplanation(List.copyOf(missingEntries), List.copyOf(materialEntries));
        }

        private boolean explainProduction(
                @Nullable IntegratedMachine machine,
                class_2960 recipeId,
                int operations,
                PlannerState state,
                Set<String> stack,
                LinkedHashMap<StackKey, Long> missing,
                int depth
        ) {
            if (operations <= 0) {
                return true;
            }

            String key = productionKey(machine, recipeId);
            ProductionRecipe production = productionByKey.get(key);

            // This fails on an unknown recipe, on recursion deeper than 32, or on a cycle. stack
            // holds the production keys of the current chain, and the finally block removes this
            // key so sibling branches may use it again.
            if (production == null || depth > 32 || !stack.add(key)) {
                return false;
            }

            try {
                boolean complete = true;

                // A null machine means a crafting-table recipe. Each non-empty slot needs one
                // matching item per operation.
                if (machine == null) {
                    class_8786<class_3955> entry = recipesById.get(recipeId);

                    if (entry == null) {
                        return false;
                    }

                    for (class_1856 ingredient : entry.comp_1933().method_8117()) {
                        if (ingredient.method_8103()) {
                            continue;
                        }
                        if (!explainPredicate(ingredient::method_8093, Arrays.asList(ingredient.method_8105()), operations, state, stack, missing, depth + 1)) {
                            complete = false;
                        }
                    }
                } else {
                    MachineRecipeDefinition definition = machineDefinition(machine, recipeId);

                    if (definition == null) {
                        return false;
                    }
                    for (MachineIngredient ingredient : definition.ingredients()) {
                        long needed = (long) ingredient.count() * operations;

                        if (!explainPredicate(ingredient.test(), ingredient.matchingStacks(), needed, state, stack, missing, depth + 1)) {
                            complete = false;
                        }
                    }
                }

                // Outputs and the step are recorded only when every ingredient was covered. An
                // incomplete call may still have consumed part of the state, so callers pass
                // copies.
                if (!complete) {
                    return false;
                }

                for (class_1799 output : production.outputs()) {
                    state.add(output, (long) output.method_7947() * operations);
                }

                state.addStep(machine, recipeId, operations);

                return true;
            } finally {
                stack.remove(key);
            }
        }

        private boolean explainPredicate(
                Predicate<class_1799> test,
                List<class_1799> matchingStacks,
                long needed,
                PlannerState state,
                Set<String> stack,
                LinkedHashMap<StackKey, Long> missing,
                int depth
        ) {
            // The stored resources are used first. Only the remainder, absent, has to be produced
            // or reported.
            long absent = state.consume(test, needed);

            if (absent == 0) {
                return true;
            }

            // A source-only ingredient is never produced. The shortfall is recorded as missing,
            // and the same amount is added and then consumed, so the state stays balanced for the
            // other ingredients.
            if (isSourceOnly(matchingStacks)) {
                class_1799 representative = matchingStacks.stream()
                        .filter(test)
                        .findFirst()
                        .map(stack1 -> stack1.method_46651(1))
                        .orElse(class_1799.field_8037);

                if (representative.method_7960()) {
                    return false;
                }

                missing.merge(new StackKey(representative), absent, CompactStorageBlockEntity::saturatingCountAdd);
                state.add(representative, absent);

                return state.consume(test, absent) == 0;
            }

            LinkedHashMap<String, ProductionRecipe> candidates = new LinkedHashMap<>();

            for (class_1799 matchingStack : matchingStacks) {
                // When method_7985 is true, candidates are found by the exact stack key. Otherwise
                // any recipe producing the item qualifies.
                List<ProductionRecipe> matchingProductions = matchingStack.method_7985()
                        ? productionByExactOutput.getOrDefault(new StackKey(matchingStack), List.of())
                        : productionByOutput.getOrDefault(matchingStack.method_7909(), List.of());

                for (ProductionRecipe candidate : matchingProductions) {
                    if (!isExcludedAutomaticDependency(candidate)) {
                        candidates.putIfAbsent(productionKey(candidate.machine(), candidate.recipeId()), candidate);
                    }
                }
            }

            // When there are no matching stacks, there is nothing to look up by output, so every
            // production recipe is a candidate.
            List<ProductionRecipe> source = matchingStacks.isEmpty() ? productionRecipes : new ArrayList<>(candidates.values());
            // If any candidate matches the preference for this ingredient, all non-preferred
            // candidates are dropped below.
            boolean hasPreferredProduction = source.stream().anyMatch(candidate -> isPreferredProduction(candidate, test));
            List<ProductionRecipe> usable = new ArrayList<>();

            for (ProductionRecipe candidate : source) {
                String candidateKey = productionKey(candidate.machine(), candidate.recipeId());

                if (isExcludedAutomaticDependency(candidate)
                        || stack.contains(candidateKey)
                        || !matchesRecipePreference(candidate, test)
                        || (hasPreferredProduction && !isPreferredProduction(candidate, test))) {
                    continue;
                }

                long yieldPerRun = candidate.outputs().stream()
                        .filter(test)
                        .mapToLong(class_1799::method_7947)
                        .sum();

                if (yieldPerRun > 0) {
                    usable.add(candidate);
                }
            }

            // Candidates with a known reachable cost sort first, cheapest first. Unknown costs
            // sort last as Integer.MAX_VALUE. Ties are broken by production key so the order is
            // deterministic. With no cost map, the order is by key alone.
            usable.sort(Comparator
                    .comparingInt((ProductionRecipe candidate) -> reachableProductionCosts == null
                            ? 0
                            : reachableProductionCosts.getOrDefault(productionKey(candidate.machine(), candidate.recipeId()), Integer.MAX_VALUE))
                    .thenComparing(candidate -> productionKey(candidate.machine(), candidate.recipeId()))
            );

            int alternativesChecked = 0;
            PlannerState bestMaterialState = null;
            LinkedHashMap<StackKey, Long> bestMaterialMissing = null;
            long bestMaterialScore = -1;

            for (ProductionRecipe candidate : usable) {
                // Only the four cheapest usable candidates are tried, which bounds the branching
                // at each recursion level.
                if (++alternativesChecked > 4) {
                    break;
                }

                long yieldPerRun = candidate.outputs().stream()
                        .filter(test)
                        .mapToLong(class_1799::method_7947)
                        .sum();

                // This is the ceiling of absent / yieldPerRun, capped at 1,000,000 runs. For
                // example, 10 missing with 4 per run gives 3 runs. yieldPerRun is positive here
                // because the usable filter dropped zero-yield candidates.
                int operations = (int) Math.min(1000000L, (absent + yieldPerRun - 1) / yieldPerRun);

                // Each candidate works on copies of the state and the missing map. Only a
                // candidate that fully covers the shortfall is committed back into the caller's
                // objects.
                PlannerState candidateState = state.copy();
                LinkedHashMap<StackKey, Long> candidateMissing = new LinkedHashMap<>(missing);
                boolean productionComplete = explainProduction(
                        candidate.machine(),
                        candidate.recipeId(),
                        operations,
                        candidateState,
                        stack,
                        candidateMissing,
                        depth + 1
                );

                // The produced items must also be taken back out of the candidate state. Otherwise
                // the surplus would stay in the state and be available to later ingredients.
                if (productionComplete && candidateState.consume(test, absent) == 0) {
                    state.restore(candidateState);
                    missing.clear();
                    missing.putAll(candidateMissing);

                    return true;
                }

                // A failed candidate is ranked by how many extra missing items it adds compared
                // with the caller's map.
                long score = diagnosticExpansionScore(missing, candidateMissing);

                if (score > bestMaterialScore) {
                    bestMaterialScore = score;
                    bestMaterialState = candidateState;
                    bestMaterialMissing = candidateMissing;
                }
            }

            // No candidate could be completed: keep the one that explained the most deeper missing items
            if (bestMaterialMissing != null && bestMaterialScore > 0) {
                state.restore(bestMaterialState);
                missing.clear();
                missing.putAll(bestMaterialMissing);

                class_1799 representative = matchingStacks.stream()
                        .filter(test)
                        .findFirst()
                        .map(stack1 -> stack1.method_46651(1))
                        .orElse(class_1799.field_8037);

                if (!representative.method_7960()) {
                    state.add(representative, absent);
                }

                return true;
            }

            class_1799 representative = matchingStacks.stream()
                    .filter(test)
                    .findFirst()
                    .map(stack1 -> stack1.method_46651(1))
                    .orElse(class_1799.field_8037);

            if (representative.method_7960()) {
                return false;
            }

            StackKey missingKey = new StackKey(representative);

            // Merging saturates at Long.MAX_VALUE instead of wrapping negative.
            missing.merge(missingKey, absent, (left, right) -> {
                long sum = left + right;
                return sum < 0 ? Long.MAX_VALUE : sum;
            });
            // This adds and then consumes the shortfall so the caller sees the need as met. The
            // real gap is only in missing.
            state.add(representative, absent);

            return state.consume(test, absent) == 0;
        }

        /**
         * This sums only the increases per key. For example, before {A:2} and after {A:5, B:1}
         * gives 3 + 1 = 4. Decreases are ignored.
         */
        private long diagnosticExpansionScore(Map<StackKey, Long> before, Map<StackKey, Long> after) {
            long score = 0;

            for (Map.Entry<StackKey, Long> entry : after.entrySet()) {
                long previous = before.getOrDefault(entry.getKey(), 0L);

                if (entry.getValue() > previous) {
                    score = saturatingAdd(score, entry.getValue() - previous);
                }
            }

            return score;
        }

        private int getMaxCrafts(class_2960 recipeId, int maxAmount) {
            // A zero maxAmount first checks that a single craft can be planned at all. If it
            // cannot, the state is logged and the result is 0 instead of searching.
            if (maxAmount == 0) {
                long start = System.nanoTime();

                if (createPlan(recipeId, 1) == null) {
                    CompactStorageMod.LOGGER.warn(
                            "Craft planning failed: recipe={}, resources={}, productions={}, reachable={}, budgetRemaining={}, machines={}, elapsedMs={}, pinnedMissing={}",
                            recipeId,
                            initialState.resources.size(),
                            productionRecipes.size(),
                            reachableProductionKeys == null ? -1 : reachableProductionKeys.size(),
                            lastBudgetRemaining,
                            integratedMachines,
                            (System.nanoTime() - start) / 1_000_000L,
                            lastPinnedMissing.stream()
                                    .map(entry -> String.valueOf(class_7923.field_41178.method_10221(entry.stack().method_7909())) + "x" + entry.count())
                                    .toList()
                    );

                    return 0;
                }
            }

            // Grow the upper bound exponentially, then binary search for the largest plannable amount
            int low = Math.max(1, maxAmount);
            // Doubling stays under the 1,000,000 cap without int overflow because the doubling
            // branch is taken only when low is below 500000. From 500000 up, high jumps straight
            // to the cap.
            int high = low >= 500000 ? 1000000 : Math.max(2, low * 2);

            // This loop keeps the rule that low is plannable and high is either the cap or known
            // to fail. For example, from maxAmount 0, if 2, 4 and 8 plan but 16 does not, the loop
            // ends with low 8 and high 16.
            while (high < 1000000 && createPlan(recipeId, high) != null) {
                low = high;
                high = Math.min(1000000, high * 2);
            }
            // The cap itself is never searched past, so a plannable 1,000,000 is returned as is.
            if (high == 1000000 && createPlan(recipeId, high) != null) {
                return high;
            }

            while (low + 1 < high) {
                int middle = low + (high - low) / 2;

                if (createPlan(recipeId, middle) != null) {
                    low = middle;
                } else {
                    high = middle;
                }
            }

            return low;
        }
    }

    private record CraftingStep(IntegratedMachine machine, class_2960 recipeId, int operations) {
        private CraftingStep(class_2960 recipeId, int operations) {
            this(null, recipeId, operations);
        }

        /**
         * A step without a machine is a crafting-table step.
         */
        private boolean crafting() {
            return machine == null;
        }
    }

    private record DetailedCraftingPlan(List<CraftingStep> steps, PlannerState finalState, PlannerState sourceState) {
    }

}
