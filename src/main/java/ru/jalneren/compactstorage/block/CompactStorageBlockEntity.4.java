package ru.jalneren.compactstorage.block;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.item.v1.FabricItem;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.minecraft.class_1263;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1856;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3955;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.machine.IntegratedMachine;

public final class CompactStorageBlockEntity extends class_2586
        implements ExtendedScreenHandlerFactory, class_1263 {
    /**
     * Recipe id used only as a preference value, never as a real recipe; isSourcePreference checks
     * an output's preference against it.
     */
    public static final class_2960 SOURCE_RECIPE_PREFERENCE =
            CompactStorageMod.id("source_resource");

    /**
     * count is the amount used per operation and test decides which stacks qualify; in this class
     * matchingStacks feeds only the display inputs.
     */
    private record MachineIngredient(
            Predicate<class_1799> test,
            int count,
            List<class_1799> matchingStacks
    ) {}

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

    private record CraftingStep(
            IntegratedMachine machine,
            class_2960 recipeId,
            int operations
    ) {
        /**
         * Builds a workbench step, which has no machine.
         */
        private CraftingStep(class_2960 recipeId, int operations) {
            this(null, recipeId, operations);
        }

        // A step without a machine is a workbench crafting step.
        private boolean crafting() {
            return machine == null;
        }
    }

    private record PreferredRecipe(
            @Nullable IntegratedMachine machine,
            class_2960 recipeId
    ) {
        @Nullable
        public IntegratedMachine machine() {
            return machine;
        }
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
            return machine;
        }
    }

    private record MissingExplanation(List<StoredEntry> missing, List<StoredEntry> materials) {}

    private record DetailedCraftingPlan(
            List<CraftingStep> steps,
            PlannerState finalState,
            PlannerState sourceState
    ) {}

    /**
     * Stored amounts per stack key, kept in insertion order; that order decides which entries
     * reservation drains first.
     */
    private final Map<StackKey, Long> contents = new LinkedHashMap<>();
    /**
     * Amounts taken out of contents for the running job; clearing the job hands them back to
     * storage.
     */
    private final Map<StackKey, Long> reservedContents = new LinkedHashMap<>();

    /**
     * While this is set, startMachineCrafting refuses to start.
     */
    private UUID constructionJob;

    private final ArrayDeque<CraftingStep> craftingQueue = new ArrayDeque<>();
    private final ArrayDeque<CraftingStep> machineQueue = new ArrayDeque<>();
    private UUID activeMachinePlayer;
    private int machineProgress;
    private int machineNeededTicks;
    private int machineRemaining;
    private boolean fillReplicatorCellAfterQueue;
    @Nullable
    private FluidVariant fillPipedFluidCellAfterQueue;
    /**
     * Keyed by preferenceKey, so each output item (and each distinct tagged variant) has at most
     * one chosen recipe.
     */
    private final LinkedHashMap<String, PreferredRecipe> recipePreferences =
            new LinkedHashMap<>();

    private void addPreferenceOption(
            Map<String, ArrayList<RecipePreferenceOption>> options,
            class_1799 output,
            @Nullable IntegratedMachine machine,
            class_2960 recipeId,
            List<class_1799> inputs,
            List<class_1799> secondaryOutputs
    ) {
        String outputKey = preferenceKey(output);
        PreferredRecipe preferred = recipePreferences.get(outputKey);
        // Machines are compared by reference, and a null machine is the workbench option; both the
        // id and the machine must match for the option to show as selected.
        boolean selected = preferred != null
                && preferred.recipeId().equals(recipeId)
                && preferred.machine() == machine;
        options.computeIfAbsent(outputKey, ignored -> new ArrayList<>()).add(
                new RecipePreferenceOption(
                        recipeId,
                        machine,
                        output.method_7972(),
                        selected,
                        false,
                        copyStacks(inputs),
                        copyStacks(secondaryOutputs)
                )
        );
    }

    public boolean setRecipePreference(
            String outputKey,
            @Nullable IntegratedMachine machine,
            class_2960 recipeId
    ) {
        // A preference is only stored if it is one of the options currently offered for that
        // output key; otherwise nothing changes and false is returned.
        boolean allowed = getRecipePreferenceViews().stream()
                .filter(preferences -> preferences.outputKey().equals(outputKey))
                .flatMap(preferences -> preferences.options().stream())
                .anyMatch(option -> option.recipeId().equals(recipeId)
                        && option.machine() == machine);
        if (!allowed) {
            return false;
        }
        recipePreferences.put(outputKey, new PreferredRecipe(machine, recipeId));
        method_5431();
        return true;
    }

    public void clearRecipePreference(String outputKey) {
        // Marks the entity dirty only when a preference was actually removed.
        if (recipePreferences.remove(outputKey) != null) {
            method_5431();
        }
    }

    private boolean isSourcePreference(class_1799 output) {
        PreferredRecipe preferred = recipePreferences.get(preferenceKey(output));
        return preferred != null && preferred.recipeId().equals(SOURCE_RECIPE_PREFERENCE);
    }

    private String preferenceKey(class_1799 stack) {
        String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        // Stacks that carry extra data get that data appended after '#', so tagged variants of one
        // item keep separate preferences.
        return stack.method_7985()
                ? itemId + "#" + stack.method_7969()
                : itemId;
    }

    private static List<class_1799> copyStacks(List<class_1799> stacks) {
        // Empty stacks are dropped and the rest copied, so later changes to the source stacks do
        // not reach the returned unmodifiable list.
        return stacks.stream()
                .filter(stack -> !stack.method_7960())
                .map(class_1799::method_7972)
                .toList();
    }

    private List<class_1799> craftingDisplayInputs(class_3955 recipe) {
        ArrayList<class_1799> groupedInputs = new ArrayList<>();
        for (class_1856 ingredient : recipe.method_8117()) {
            // Empty ingredients and ingredients with no matching stacks show nothing; otherwise
            // the first matching stack stands for the ingredient at count 1.
            if (ingredient.method_8103() || ingredient.method_8105().length == 0) {
                continue;
            }

            class_1799 representative = ingredient.method_8105()[0].method_46651(1);
            // Equal stacks are merged, so three slots of the same item display as one stack of 3.
            mergeDisplayStack(groupedInputs, representative);
        }
        return List.copyOf(groupedInputs);
    }

    private List<class_1799> machineDisplayInputs(MachineRecipeDefinition definition) {
        ArrayList<class_1799> groupedInputs = new ArrayList<>();
        for (MachineIngredient ingredient : definition.ingredients()) {
            if (ingredient.matchingStacks().isEmpty()) {
                continue;
            }

            class_1799 representative = ingredient.matchingStacks().get(0).method_7972();
            // The display count is at least 1, even for an ingredient count of 0.
            representative.method_7939(Math.max(1, ingredient.count()));
            mergeDisplayStack(groupedInputs, representative);
        }
        return List.copyOf(groupedInputs);
    }

    private static void mergeDisplayStack(List<class_1799> target, class_1799 added) {
        for (class_1799 existing : target) {
            if (class_1799.method_31577(existing, added)) {
                existing.method_7939(Math.min(
                        Integer.MAX_VALUE,
                        existing.method_7947() + added.method_7947()
                ));
                return;
            }
        }
        // A copy is stored so merging into it later never changes the caller's stack.
        target.add(added.method_7972());
    }

    public int getMaximumMachineCrafts(
            class_3222 player,
            IntegratedMachine machine,
            class_2960 recipeId
    ) {
        return getMachineCraftingLimit(player, machine, recipeId).maximum();
    }

    public CraftingLimit getMachineCraftingLimit(
            class_3222 player,
            IntegratedMachine machine,
            class_2960 recipeId
    ) {
        if (!isMachineOperational(machine)) {
            return CraftingLimit.EMPTY;
        }

        MachineRecipeDefinition definition = getMachineRecipe(machine, recipeId);
        if (definition == null || !canRunLinkedRecipe(machine, definition)) {
            return CraftingLimit.EMPTY;
        }

        if (machine == IntegratedMachine.RECYCLER) {
            long available = contents.entrySet().stream()
                    .filter(entry -> class_7923.field_41178
                            .method_10221(entry.getKey().displayStack().method_7909())
                            .equals(recipeId))
                    .mapToLong(Map.Entry::getValue)
                    .sum();
            // The recycler's limit is the stored amount of the item whose id equals recipeId,
            // capped at 1_000_000 so the int cast cannot overflow; the player's inventory is not
            // counted here.
            return new CraftingLimit((int) Math.min(1_000_000L, available),
                    List.of(), List.of());
        }

        RecursiveCraftingPlanner planner = new RecursiveCraftingPlanner(player);

        int directMaximum = getDirectMachineMaximum(definition, player);
        if (directMaximum == 0
                && planner.createMachinePlan(machine, recipeId, 1, 20_000) == null) {
            MissingExplanation explanation = planner.explainMissing(machine, recipeId);
            return new CraftingLimit(0, explanation.missing(), explanation.materials());
        }

        // low is taken as a feasible count; when directMaximum is 0, the single-operation plan
        // above has already succeeded.
        int low = Math.max(1, directMaximum);
        // At 500_000 or more, doubling would pass the 1_000_000 cap, so the search jumps straight
        // to the cap.
        int high = low >= 500_000
                ? 1_000_000
                : Math.max(2, low * 2);

        while (high < 1_000_000
                && planner.createMachinePlan(machine, recipeId, high, 20_000) != null) {
            low = high;
            high = Math.min(1_000_000, high * 2);
        }

        // The doubling loop stops at the cap without testing it, so the cap is tested here.
        if (high == 1_000_000
                && planner.createMachinePlan(machine, recipeId, high, 20_000) != null) {
            return new CraftingLimit(high, List.of(), List.of());
        }

        // Binary search keeps low feasible and high infeasible until they are adjacent.
        while (low + 1 < high) {
            int middle = low + (high - low) / 2;
            if (planner.createMachinePlan(machine, recipeId, middle, 20_000) != null) {
                low = middle;
            } else {
                high = middle;
            }
        }

        return new CraftingLimit(low, List.of(), List.of());
    }

    public CompletableFuture<CraftingLimit> getMachineCraftingLimitAsync(
            class_3222 player,
            IntegratedMachine machine,
            class_2960 recipeId
    ) {
        if (!isMachineOperational(machine)) {
            return CompletableFuture.completedFuture(CraftingLimit.EMPTY);
        }

        MachineRecipeDefinition definition = getMachineRecipe(machine, recipeId);
        if (definition == null || !canRunLinkedRecipe(machine, definition)) {
            return CompletableFuture.completedFuture(CraftingLimit.EMPTY);
        }

        if (machine == IntegratedMachine.RECYCLER) {
            return CompletableFuture.completedFuture(
                    getMachineCraftingLimit(player, machine, recipeId)
            );
        }

        // The direct maximum and the planner are both created before the work is handed to
        // submitPlanning, which yields EMPTY as its fallback.
        int directMaximum = getDirectMachineMaximum(definition, player);
        RecursiveCraftingPlanner planner = new RecursiveCraftingPlanner(player);
        return submitPlanning(
                () -> calculateMachineLimit(planner, machine, recipeId, directMaximum),
                CraftingLimit.EMPTY
        );
    }

    private CraftingLimit calculateMachineLimit(
            RecursiveCraftingPlanner planner,
            IntegratedMachine machine,
            class_2960 recipeId,
            int directMaximum
    ) {
        // A direct maximum the planner cannot reproduce is dropped to 0, so the search starts from
        // a verified count.
        if (directMaximum > 0
                && planner.createMachinePlan(machine, recipeId, directMaximum, 20_000) == null) {
            directMaximum = 0;
        }
        if (directMaximum == 0
                && planner.createMachinePlan(machine, recipeId, 1, 20_000) == null) {
            MissingExplanation explanation = planner.explainMissing(machine, recipeId);
            return new CraftingLimit(0, explanation.missing(), explanation.materials());
        }

        int low = Math.max(1, directMaximum);
        int high = low >= 500_000
                ? 1_000_000
                : Math.max(2, low * 2);
        while (high < 1_000_000
                && planner.createMachinePlan(machine, recipeId, high, 20_000) != null) {
            low = high;
            high = Math.min(1_000_000, high * 2);
        }
        if (high == 1_000_000
                && planner.createMachinePlan(machine, recipeId, high, 20_000) != null) {
            return new CraftingLimit(high, List.of(), List.of());
        }
        while (low + 1 < high) {
            int middle = low + (high - low) / 2;
            if (planner.createMachinePlan(machine, recipeId, middle, 20_000) != null) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return new CraftingLimit(low, List.of(), List.of());
    }

    private int getDirectCraftingMaximum(class_3955 recipe, class_3222 player) {
        // Every trial builds a fresh state, because consuming mutates it.
        return findDirectMaximum(operations -> {
            PlannerState state = createAvailableState(player);
            // With remainders, operations are simulated one at a time so a returned item, such as
            // an emptied container, can be reused by later operations.
            if (hasStatefulCraftingRemainder(recipe)) {
                for (int operation = 0; operation < operations; operation++) {
                    for (class_1856 ingredient : recipe.method_8117()) {
                        if (ingredient.method_8103()) {
                            continue;
                        }

                        if (!consumeIngredientWithRemainder(state, ingredient)) {
                            return false;
                        }
                    }
                }
            } else {
                for (class_1856 ingredient : recipe.method_8117()) {
                    if (!ingredient.method_8103()
                            && state.consume((Predicate<class_1799>) ingredient::method_8093, operations) != 0) {
                        return false;
                    }
                }
            }
            return true;
        });
    }

    private boolean hasReusableCraftingRemainder(class_3955 recipe) {
        return hasStatefulCraftingRemainder(recipe);
    }

    private boolean hasStatefulCraftingRemainder(class_3955 recipe) {
        return recipe.method_8117().stream()
                .anyMatch(this::ingredientHasRemainder);
    }

    private boolean ingredientHasRemainder(class_1856 ingredient) {
        // An ingredient with no matching stacks has no remainder.
        class_1799[] stacks = ingredient.method_8105();
        if (stacks.length == 0) {
            return false;
        }

        for (class_1799 stack : stacks) {
            if (!recipeRemainder(stack).method_7960()) {
                return true;
            }
        }
        return false;
    }

    private class_1799 recipeRemainder(class_1799 input) {
        if (input == null || input.method_7960()) {
            return class_1799.field_8037;
        }

        // The Fabric remainder hook is asked first with a single-count copy; the vanilla item
        // remainder is used only when that gives nothing, and air counts as no remainder.
        class_1799 singleInput = input.method_46651(1);
        FabricItem fabricItem = input.method_7909();
        class_1799 fabricRemainder = fabricItem.getRecipeRemainder(singleInput);
        if (fabricRemainder != null && !fabricRemainder.method_7960()) {
            return fabricRemainder.method_7972();
        }

        class_1792 item = input.method_7909();
        if (!item.method_7857()) {
            return class_1799.field_8037;
        }

        class_1792 remainder = item.method_7858();
        return remainder != null && remainder != class_1802.field_8162
                ? new class_1799(remainder)
                : class_1799.field_8037;
    }

    // Returns the remainder only when every matching stack leaves the same one.
    private class_1799 craftingRemainder(class_1856 ingredient) {
        class_1799 remainder = class_1799.field_8037;
        boolean hasRemainder = false;
        boolean hasEmptyVariant = false;

        for (class_1799 input : ingredient.method_8105()) {
            class_1799 stackRemainder = recipeRemainder(input);
            if (stackRemainder.method_7960()) {
                hasEmptyVariant = true;
                continue;
            }

            hasRemainder = true;
            if (remainder.method_7960()) {
                remainder = stackRemainder;
            } else if (!new StackKey(remainder).equals(new StackKey(stackRemainder))) {
                return class_1799.field_8037;
            }
        }

        // A mix of variants with and without a remainder yields none, as do variants with
        // different remainders.
        return hasRemainder && !hasEmptyVariant
                ? remainder
                : class_1799.field_8037;
    }

    private void addCraftingRemainders(
            PlannerState state,
            class_3955 recipe,
            int operations
    ) {
        for (class_1856 ingredient : recipe.method_8117()) {
            class_1799 remainder = craftingRemainder(ingredient);
            if (!remainder.method_7960()) {
                // One remainder is added per operation for each ingredient that has one.
                state.add(remainder, operations);
            }
        }
    }

    private boolean consumeIngredientWithRemainder(
            PlannerState state,
            class_1856 ingredient
    ) {
        // Consumes one actual matching stack, so the remainder added back belongs to the variant
        // that was really used.
        class_1799 consumed = state.consumeOne(ingredient::method_8093);
        if (consumed.method_7960()) {
            return false;
        }

        class_1799 remainder = recipeRemainder(consumed);
        if (!remainder.method_7960()) {
            state.add(remainder, remainder.method_7947());
        }
        return true;
    }

    private int getDirectMachineMaximum(MachineRecipeDefinition definition, class_3222 player) {
        return findDirectMaximum(operations -> {
            PlannerState state = createAvailableState(player);
            for (MachineIngredient ingredient : definition.ingredients()) {
                // Multiplied as long, so count times up to 1_000_000 operations cannot overflow
                // int.
                long needed = (long) ingredient.count() * operations;
                if (state.consume(ingredient.test(), needed) != 0) {
                    return false;
                }
            }
            return true;
        });
    }

    private PlannerState createAvailableState(class_3222 player) {
        PlannerState state = new PlannerState();
        // Available materials are stored contents plus only the player's main inventory list.
        contents.forEach((key, amount) -> state.add(key.displayStack(), amount));
        for (class_1799 stack : player.method_31548().field_7547) {
            if (!stack.method_7960()) {
                state.add(stack, stack.method_7947());
            }
        }
        return state;
    }

    // Doubles the count until it fails, then narrows the result by binary search.
    private int findDirectMaximum(IntPredicate feasible) {
        // Returns 0 when a single operation fails, otherwise a count in 1..1_000_000; this relies
        // on feasibility not returning once it has failed. Example: if up to 37 works, 1 through
        // 32 pass, 64 fails, and the search narrows 32..64 to 37.
        if (!feasible.test(1)) {
            return 0;
        }

        int low = 1;
        int high = 2;
        while (high < 1_000_000 && feasible.test(high)) {
            low = high;
            high = Math.min(1_000_000, high * 2);
        }
        if (high == 1_000_000 && feasible.test(high)) {
            return high;
        }

        while (low + 1 < high) {
            int middle = low + (high - low) / 2;
            if (feasible.test(middle)) {
                low = middle;
            } else {
                high = middle;
            }
        }

        return low;
    }

    public boolean startMachineCrafting(
            class_3222 player,
            IntegratedMachine machine,
            class_2960 recipeId,
            int operations
    ) {
        // Only one job at a time: a construction job, either queue being non-empty or a missing
        // world all refuse the start.
        if (constructionJob != null) {
            return false;
        }

        if (!isMachineOperational(machine)
                || field_11863 == null
                || !machineQueue.isEmpty()
                || !craftingQueue.isEmpty()) {
            return false;
        }

        MachineRecipeDefinition definition = getMachineRecipe(machine, recipeId);
        if (definition == null) {
            return false;
        }

        int maximum = getMaximumMachineCrafts(player, machine, recipeId);
        // The request is clamped to 1..maximum, so 0 requested with a maximum of 5 runs 1, 50 runs
        // 5, and a maximum of 0 refuses.
        int safeCount = Math.min(Math.max(1, operations), maximum);
        if (safeCount <= 0) {
            return false;
        }

        if (machine == IntegratedMachine.RECYCLER) {
            // Recycler inputs are reserved before anything is queued, so a failed reservation
            // leaves the job unstarted.
            if (!reserveRecyclerInputs(recipeId, safeCount)) {
                return false;
            }

            machineQueue.add(new CraftingStep(machine, recipeId, safeCount));
            activeMachinePlayer = player.method_5667();
            machineRemaining = safeCount;
            machineProgress = 0;
            machineNeededTicks = 0;
            resetMachinePauseNotification();
            class_1792 item = class_7923.field_41178.method_10223(recipeId);
            // Falls back to the recipe's display output when the registry lookup yields null.
            class_1799 recycled = item == null
                    ? definition.displayOutput().method_46651(1)
                    : new class_1799(item);
            logCraftStart(
                    player,
                    recycled,
                    safeCount,
                    List.of(new StoredEntry(recycled.method_46651(1), safeCount))
            );
            method_5431();
            return true;
        } else {
            DetailedCraftingPlan plan =
                    new RecursiveCraftingPlanner(player).createDetailedMachinePlan(
                            machine,
                            recipeId,
                            safeCount,
                            20_000
                    );
            if (plan == null || plan.steps().isEmpty()) {
                return false;
            }

            // Materials are reserved before the steps are queued, so a failed reservation queues
            // nothing.
            if (!reservePlanMaterials(player, plan)) {
                return false;
            }

            List<CraftingStep> steps = plan.steps();
            machineQueue.addAll(steps);
            activeMachinePlayer = player.method_5667();
            // The remaining count is summed over every step in the plan, workbench steps included,
            // not just the requested operations.
            machineRemaining = steps.stream()
                    .mapToInt(CraftingStep::operations)
                    .sum();
            machineProgress = 0;
            machineNeededTicks = 0;
            resetMachinePauseNotification();
            logPlannedCraftStart(player, plan);
        }

        method_5431();
        return true;
    }

    private boolean reserveRecyclerInputs(class_2960 itemId, int operations) {
        long available = contents.entrySet().stream()
                .filter(entry -> class_7923.field_41178
                        .method_10221(entry.getKey().displayStack().method_7909())
                        .equals(itemId))
                .mapToLong(Map.Entry::getValue)
                .sum();
        // All or nothing: the total is checked first, and nothing is reserved while an earlier
        // reservation is still held.
        if (available < operations || !reservedContents.isEmpty()) {
            return false;
        }

        long remaining = operations;
        Iterator<Map.Entry<StackKey, Long>> iterator = contents.entrySet().iterator();
        // Drains matching entries in insertion order; the iterator removes entries that reach zero
        // so the map is not changed under the loop.
        while (iterator.hasNext() && remaining > 0) {
            Map.Entry<StackKey, Long> entry = iterator.next();
            if (!class_7923.field_41178
                    .method_10221(entry.getKey().displayStack().method_7909())
                    .equals(itemId)) {
                continue;
            }

            long amount = Math.min(remaining, entry.getValue());
            addReserved(entry.getKey().displayStack(), amount);
            remaining -= amount;
            if (entry.getValue() == amount) {
                iterator.remove();
            } else {
                entry.setValue(entry.getValue() - amount);
            }
        }

        return remaining == 0;
    }

    public void stopMachineCrafting() {
        // Stopping also hands reserved materials back to storage through clearMachineJob.
        resetMachinePauseNotification();
        clearMachineJob();
    }

    private void clearMachineJob() {
        machineQueue.clear();
        fillReplicatorCellAfterQueue = false;
        fillPipedFluidCellAfterQueue = null;
        activeMachinePlayer = null;
        machineRemaining = 0;
        machineNeededTicks = 0;
        machineProgress = 0;
        returnReservedToStorage();
        method_5431();
    }

    public class_1799 getCurrentMachineOutput() {
        if (machineQueue.isEmpty() || field_11863 == null) {
            return class_1799.field_8037;
        }

        // The head of the queue is the step in progress.
        return getCraftingStepOutput(machineQueue.peekFirst());
    }

    public class_1799 getMachineTargetOutput() {
        if (machineQueue.isEmpty() || field_11863 == null) {
            return class_1799.field_8037;
        }

        // The last step produces the final requested output.
        return getCraftingStepOutput(machineQueue.peekLast());
    }

    public List<StoredEntry> getRemainingMachineSteps() {
        return getRemainingQueueSteps(machineQueue);
    }

    public long getRemainingMachineTicks() {
        return estimateQueueTicks(machineQueue, machineProgress);
    }

    private long estimateQueueTicks(ArrayDeque<CraftingStep> queue, int activeProgress) {
        long total = 0;
        boolean firstStep = true;
        for (CraftingStep step : queue) {
            // Workbench steps use the workbench time, machine steps the adjusted machine time;
            // steps whose recipe no longer resolves are left out of the estimate.
            int perOperation = getWorkbenchCraftTicks();
            if (!step.crafting()) {
                MachineRecipeDefinition definition =
                        getMachineRecipe(step.machine(), step.recipeId());
                if (definition == null) {
                    continue;
                }

                perOperation = adjustedMachineTime(step.machine(), definition.time());
            }

            long stepTotal = saturatingMultiply(perOperation, step.operations());
            if (firstStep) {
                // Progress is subtracted from the first step only, never below 0.
                stepTotal = Math.max(0L, stepTotal - activeProgress);
            }
            total = saturatingAdd(total, stepTotal);
            firstStep = false;
        }

        return total;
    }

    private long estimatePlanTicks(List<CraftingStep> steps) {
        long total = 0;
        for (CraftingStep step : steps) {
            int perOperation = getWorkbenchCraftTicks();
            if (!step.crafting()) {
                MachineRecipeDefinition definition =
                        getMachineRecipe(step.machine(), step.recipeId());
                if (definition == null) {
                    continue;
                }

                perOperation = adjustedMachineTime(step.machine(), definition.time());
            }

            total = saturatingAdd(total, saturatingMultiply(perOperation, step.operations()));
        }

        return total;
    }

    private static long saturatingMultiply(long left, long right) {
        // A non-positive factor gives 0, so no step lowers the total; products past Long.MAX_VALUE
        // stay at Long.MAX_VALUE.
        if (left <= 0L || right <= 0L) {
            return 0L;
        }
        return left > Long.MAX_VALUE / right
                ? Long.MAX_VALUE
                : left * right;
    }

    private static long saturatingAdd(long left, long right) {
        // Expects a non-negative right operand, as every value passed from saturatingMultiply is;
        // sums past Long.MAX_VALUE stay at Long.MAX_VALUE.
        return left > Long.MAX_VALUE - right
                ? Long.MAX_VALUE
                : left + right;
    }

    public record CraftingLimit(int maximum, List<StoredEntry> missing, List<StoredEntry> materials) {
        /**
         * Shared zero limit with no missing items, returned when a machine or recipe cannot run at
         * all.
         */
        private static final CraftingLimit EMPTY = new CraftingLimit(0, List.of(), List.of());
    }
}
