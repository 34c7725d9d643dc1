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
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.minecraft.class_1263;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1856;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_8786;

import org.jetbrains.annotations.Nullable;
import ru.jalneren.compactstorage.machine.IntegratedMachine;

public final class CompactStorageBlockEntity extends class_2586 implements ExtendedScreenHandlerFactory, class_1263 {
	private final Map<StackKey, Long> contents = new LinkedHashMap<>();
	private final Map<StackKey, Long> reservedContents = new LinkedHashMap<>();

	private record ConstructionDelivery(int after, class_1792 item, int count) {
	}

	public record ConstructionPreparation(PreparedCraftingStart prepared, List<StoredEntry> materials,
										  List<StoredEntry> missing, List<class_1792> unavailableTargets,
										  List<ConstructionDelivery> deliveries, String error) {
	}
	private boolean hasWorkbench;
	private final LinkedHashMap<String, PreferredRecipe> recipePreferences = new LinkedHashMap<>();

	private record MachineIngredient(Predicate<class_1799> test, int count, List<class_1799> matchingStacks) {
	}

	private record MachineRecipeDefinition(List<MachineIngredient> ingredients, List<class_1799> outputs,
										   class_1799 displayOutput, int time, int power, @Nullable Object sourceRecipe) {
	}

	private record DetailedCraftingPlan(List<CraftingStep> steps, PlannerState finalState, PlannerState sourceState) {
	}

	private int getMaxCrafts(class_3955 recipe, class_3222 player) {
		// Slots whose ingredient reports empty are dropped. A recipe with no remaining slots
		// yields 0 crafts.
		List<class_1856> ingredients = recipe.method_8117().stream().filter(ingredient -> !ingredient.method_8103()).toList();
		if (ingredients.isEmpty())
			return 0;
		List<CraftingSource> sources = getCraftingSources(player);
		long total = 0;
		for (CraftingSource source : sources)
			total = total > Long.MAX_VALUE - source.count ? Long.MAX_VALUE : total + source.count;
		// The upper bound assumes every stored item could fill some slot. For example, 10 items
		// and 3 slots allow at most 3 crafts, and the bound is capped at 1,000,000.
		int upper = (int) Math.min(1_000_000L, total / ingredients.size());
		int low = 0;
		int high = upper;
		while (low < high) {
			// Rounding up keeps middle above low, so setting low = middle always shrinks the range
			// and the search ends.
			int middle = low + (high - low + 1) / 2;
			if (canCraftTimes(ingredients, sources, middle))
				low = middle;
			else
				high = middle - 1;
		}
		return low;
	}

	private List<CraftingSource> getCraftingSources(class_3222 player) {
		List<CraftingSource> sources = new ArrayList<>();
		// While a job is active, only the reserved pool is offered, and the player's inventory is
		// left out.
		if (hasActiveJob()) {
			reservedContents.forEach((key, count) -> sources.add(new CraftingSource(
					key, -1, key.displayStack(), count)));
		} else {
			contents.forEach((key, count) -> sources.add(new CraftingSource(key, -1, key.displayStack(), count)));
			for (int slot = 0; slot < player.method_31548().field_7547.size(); slot++) {
				class_1799 stack = player.method_31548().field_7547.get(slot);
				if (!stack.method_7960())
					sources.add(new CraftingSource(null, slot, stack.method_46651(1), stack.method_7947()));
			}
		}
		return sources;
	}

	// Checks via max flow whether the sources can fill every ingredient slot the given number of times.
	private boolean canCraftTimes(List<class_1856> ingredients, List<CraftingSource> sources, int crafts) {
		if (crafts <= 0)
			return true;
		int sourceNode = 0;
		int itemStart = 1;
		int ingredientStart = itemStart + sources.size();
		int sinkNode = ingredientStart + ingredients.size();
		FlowNetwork network = new FlowNetwork(sinkNode + 1);
		long required = (long) ingredients.size() * crafts;
		for (int sourceIndex = 0; sourceIndex < sources.size(); sourceIndex++) {
			CraftingSource source = sources.get(sourceIndex);
			int itemNode = itemStart + sourceIndex;
			network.addEdge(sourceNode, itemNode, source.count);
			for (int ingredientIndex = 0; ingredientIndex < ingredients.size(); ingredientIndex++)
				if (ingredients.get(ingredientIndex).method_8093(source.stack))
					network.addEdge(itemNode, ingredientStart + ingredientIndex, required);
		}
		for (int ingredientIndex = 0; ingredientIndex < ingredients.size(); ingredientIndex++)
			network.addEdge(ingredientStart + ingredientIndex, sinkNode, crafts);
		return network.maxFlow(sourceNode, sinkNode, required) == required;
	}

	private static final class FlowNetwork {
		private final List<FlowEdge>[] graph;

		@SuppressWarnings("unchecked")
		private FlowNetwork(int nodes) {
			graph = new List[nodes];
			for (int i = 0; i < nodes; i++)
				graph[i] = new ArrayList<>();
		}

		private void addEdge(int from, int to, long capacity) {
			// Each edge stores the index its twin will get in the other list, so push can find the
			// reverse edge in constant time.
			FlowEdge forward = new FlowEdge(to, graph[to].size(), capacity);
			FlowEdge reverse = new FlowEdge(from, graph[from].size(), 0);
			graph[from].add(forward);
			graph[to].add(reverse);
		}

		private long maxFlow(int source, int sink, long limit) {
			long flow = 0;
			int[] level = new int[graph.length];
			// Levels are rebuilt until the sink is unreachable or the limit is met. Stopping at
			// the limit is enough for canCraftTimes, which only compares against the required
			// total.
			while (flow < limit && buildLevels(source, sink, level)) {
				// Per-phase edge cursors are reset each phase so exhausted edges are skipped
				// within the phase.
				int[] next = new int[graph.length];
				long pushed;
				while (flow < limit && (pushed = push(source, sink, limit - flow, level, next)) > 0)
					flow += pushed;
			}
			return flow;
		}

		private boolean buildLevels(int source, int sink, int[] level) {
			Arrays.fill(level, -1);
			// Each node is enqueued at most once, so a queue of node-count length cannot overflow.
			int[] queue = new int[graph.length];
			int head = 0;
			int tail = 0;
			queue[tail++] = source;
			level[source] = 0;
			while (head < tail) {
				int node = queue[head++];
				for (FlowEdge edge : graph[node]) {
					if (edge.capacity > 0 && level[edge.to] < 0) {
						level[edge.to] = level[node] + 1;
						queue[tail++] = edge.to;
					}
				}
			}
			return level[sink] >= 0;
		}

		private long push(int node, int sink, long amount, int[] level, int[] next) {
			if (node == sink)
				return amount;
			while (next[node] < graph[node].size()) {
				FlowEdge edge = graph[node].get(next[node]);
				// Only edges one level deeper are followed, which keeps paths shortest and the
				// recursion no deeper than the level count.
				if (edge.capacity > 0 && level[edge.to] == level[node] + 1) {
					long pushed = push(edge.to, sink, Math.min(amount, edge.capacity), level, next);
					if (pushed > 0) {
						edge.capacity -= pushed;
						graph[edge.to].get(edge.reverseIndex).capacity += pushed;
						return pushed;
					}
				}
				next[node]++;
			}
			return 0;
		}
	}

	private static final class FlowEdge {
		private final int to;
		private final int reverseIndex;
		private long capacity;

		private FlowEdge(int to, int reverseIndex, long capacity) {
			this.to = to;
			this.reverseIndex = reverseIndex;
			this.capacity = capacity;
		}
	}

	private void consumeCraftingPlan(CraftingPlan plan, class_3222 player) {
		int[] consumed = new int[plan.sources.size()];
		// assignments holds one source index per used slot, so counting them gives how many items
		// to take from each source.
		for (int sourceIndex : plan.assignments)
			consumed[sourceIndex]++;
		for (int sourceIndex = 0; sourceIndex < consumed.length; sourceIndex++) {
			int amount = consumed[sourceIndex];
			if (amount == 0)
				continue;
			CraftingSource source = plan.sources.get(sourceIndex);
			if (source.key != null) {
				// This must match the pool getCraftingSources read from, or the counts would not
				// line up.
				var sourceMap = hasActiveJob() ? reservedContents : contents;
				long stored = sourceMap.getOrDefault(source.key, 0L);
				// A stored entry that reaches exactly zero is removed rather than kept at 0.
				if (stored == amount)
					sourceMap.remove(source.key);
				else
					sourceMap.put(source.key, stored - amount);
			} else {
				player.method_31548().field_7547.get(source.playerSlot).method_7934(amount);
			}
			class_1799 consumedStack = source.stack.method_46651(1);
			// Remainders are produced one per consumed item. During a job they go to the reserved
			// pool. Otherwise they go to the inventory, or are passed to method_7328 when the
			// insert returns false.
			for (int i = 0; i < amount; i++) {
				class_1799 recipeRemainder = recipeRemainder(consumedStack);
				if (!recipeRemainder.method_7960()) {
					class_1799 remainder = recipeRemainder.method_7972();
					if (hasActiveJob())
						addReserved(remainder, 1);
					else if (!player.method_31548().method_7394(remainder))
						player.method_7328(remainder, false);
				}
			}
		}
		method_5431();
	}

	private record CraftingSource(StackKey key, int playerSlot, class_1799 stack, long count) {
	}

	private record CraftingPlan(List<CraftingSource> sources, int[] assignments) {
	}

	private record CraftingStep(IntegratedMachine machine, class_2960 recipeId, int operations) {
		private CraftingStep(class_2960 recipeId, int operations) {
			this(null, recipeId, operations);
		}

		private boolean crafting() {
			// A step with no machine is a workbench crafting step.
			return machine == null;
		}
	}

	private record ProductionRecipe(IntegratedMachine machine, class_2960 recipeId, List<class_1799> outputs) {
	}

	private record ReachabilityCacheKey(int recipeManagerIdentity, int productionKeysHash,
										Set<StackKey> resourceTypes) {
	}

	private record PreferredRecipe(@Nullable IntegratedMachine machine, class_2960 recipeId) {
	}

	public record RecipePreferenceOption(class_2960 recipeId, @Nullable IntegratedMachine machine,
										 class_1799 output, boolean selected, boolean source,
										 List<class_1799> inputs, List<class_1799> outputs) {
	}

	public record RecipePreferenceView(String outputKey, class_1799 output, List<RecipePreferenceOption> options) {
	}

	private static String productionKey(IntegratedMachine machine, class_2960 recipeId) {
		// A null machine means workbench crafting, so its key is "crafting|" followed by the
		// recipe id.
		return (machine == null ? "crafting" : machine.id()) + "|" + recipeId;
	}

	public record CraftableRecipe(class_8786<class_3955> recipe, int maxCrafts) {
	}

	public record CraftingPreview(List<StoredEntry> materials, List<StoredEntry> steps, long estimatedTicks) {
	}

	public record StoredFluid(FluidVariant variant, long amount) {
	}

	public record CraftingLimit(int maximum, List<StoredEntry> missing, List<StoredEntry> materials) {
		private static final CraftingLimit EMPTY = new CraftingLimit(0, List.of(), List.of());
	}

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

	private record PlanningGuard(Map<String, PreferredRecipe> preferences, int integratedMachines, boolean hasWorkbench) {
	}

	private record MissingExplanation(List<StoredEntry> missing, List<StoredEntry> materials) {
	}

	private final class RecursiveCraftingPlanner {
		private static final int MAX_CRAFTS = 1_000_000;
		private final List<class_8786<class_3955>> recipes;
		private final Map<class_2960, class_8786<class_3955>> recipesById = new LinkedHashMap<>();
		private final List<ProductionRecipe> productionRecipes = new ArrayList<>();
		private final Map<String, ProductionRecipe> productionByKey = new LinkedHashMap<>();
		private final Map<class_1792, List<ProductionRecipe>> productionByOutput = new LinkedHashMap<>();
		private final Map<StackKey, List<ProductionRecipe>> productionByExactOutput = new LinkedHashMap<>();
		private final Map<String, MachineRecipeDefinition> machineDefinitions = new LinkedHashMap<>();
		private final Map<String, PreferredRecipe> preferredRecipes;
		private final Map<String, Integer> adjustedMachineTimes = new LinkedHashMap<>();
		private final int recipeManagerIdentity;
		private final PlannerState initialState = new PlannerState();
		private Set<String> reachableProductionKeys;
		private Map<String, Integer> reachableProductionCosts;
		private int lastBudgetRemaining = 20_000;
		private List<StoredEntry> lastPinnedMissing = List.of();
		private List<StoredEntry> lastPinnedMaterials = List.of();
		private boolean lastPinnedPreferenceUsed;
		private final Map<String, Integer> localProductionCostCache = new LinkedHashMap<>();
		private int localCostWorkRemaining = 8_000;
		private int pinnedWorkRemaining;
		private long pinnedDeadlineNanos;
		private boolean pinnedBudgetExhausted;

		private RecursiveCraftingPlanner(class_3222 player) {
			this(player, true);
		}

		private RecursiveCraftingPlanner(class_3222 player, boolean includeInventory) {
			// Preferences are snapshotted so later edits do not change a plan in progress.
			this.preferredRecipes = Map.copyOf(recipePreferences);
			// Identity hash of the recipe manager, used to tell recipe managers apart in cache
			// keys.
			this.recipeManagerIdentity = System.identityHashCode(field_11863.method_8433());
			// Recipes with no ingredients or an empty result are skipped, and the rest are sorted
			// by id so planning order is deterministic.
			this.recipes = field_11863.method_8433().method_30027(class_3956.field_17545).stream()
					.filter(recipeEntry -> !recipeEntry.comp_1933().method_8117().isEmpty())
					.filter(recipeEntry -> !recipeEntry.comp_1933().method_8110(field_11863.method_30349()).method_7960())
					.sorted(Comparator.comparing(recipeEntry -> recipeEntry.comp_1932().toString()))
					.toList();
			for (class_8786<class_3955> entry : recipes) {
				recipesById.put(entry.comp_1932(), entry);
				// Workbench recipes become production options only when a workbench is present.
				if (hasWorkbench)
					addProductionRecipe(new ProductionRecipe(null, entry.comp_1932(),
							List.of(entry.comp_1933().method_8110(field_11863.method_30349()).method_7972())));
			}
			for (IntegratedMachine machine : IntegratedMachine.values())
				if (machine != IntegratedMachine.RECYCLER && isMachineOperational(machine)) {
					for (class_2960 recipeId : getMachineRecipeIds(machine)) {
						MachineRecipeDefinition definition = getPlannerMachineRecipe(machine, recipeId);
						if (definition != null && canRunLinkedRecipe(machine, definition)) {
							machineDefinitions.put(productionKey(machine, recipeId), definition);
							adjustedMachineTimes.put(productionKey(machine, recipeId),
									adjustedMachineTime(machine, definition.time()));
							addProductionRecipe(new ProductionRecipe(machine, recipeId,
									definition.outputs().stream().map(class_1799::method_7972).toList()));
						}
					}
				}
			contents.forEach((key, count) -> initialState.add(key.displayStack(), count));
			for (class_1799 stack : includeInventory ? player.method_31548().field_7547 : List.<class_1799>of())
				if (!stack.method_7960())
					initialState.add(stack, stack.method_7947());
		}

		private ConstructionPreparation planConstruction(Map<class_1792, Integer> needs, PlanningGuard guard) {
			// Each construction plan gets a 120,000-unit work budget and a 10-second deadline.
			pinnedWorkRemaining = 120_000;
			pinnedDeadlineNanos = System.nanoTime() + 10_000_000_000L;
			PlannerState state = initialState.copy();
			PlannerState sources = initialState.copy();
			PlannerState intermediates = new PlannerState();
			LinkedHashMap<StackKey, Long> missing = new LinkedHashMap<>();
			LinkedHashMap<StackKey, Long> required = new LinkedHashMap<>();
			List<CraftingStep> allSteps = new ArrayList<>();
			List<ConstructionDelivery> deliveries = new ArrayList<>();
			List<class_1792> unavailableTargets = new ArrayList<>();
			Map<class_1792, Integer> remaining = new LinkedHashMap<>();
			// First pass: targets already in stock are delivered at 0 operations. Only the
			// shortfall goes on to recursive resolution.
			for (Map.Entry<class_1792, Integer> need : needs.entrySet()) {
				class_1792 item = need.getKey();
				Predicate<class_1799> predicate = s -> s.method_31574(item) && !s.method_7985();
				int absent = (int) state.consume(predicate, need.getValue());
				int ready = need.getValue() - absent;
				if (ready > 0) {
					sources.consumeTracking(predicate, ready, (key, count) -> required.merge(key, count, Long::sum));
					deliveries.add(new ConstructionDelivery(0, item, ready));
				}
				if (absent > 0)
					remaining.put(item, absent);
			}
			int operations = 0;
			for (Map.Entry<class_1792, Integer> need : remaining.entrySet()) {
				class_1792 item = need.getKey();
				Predicate<class_1799> predicate = s -> s.method_31574(item) && !s.method_7985();
				long missingBefore = missing.values().stream().mapToLong(Long::longValue).sum();
				boolean resolved = resolvePinnedPredicate(predicate, List.of(new class_1799(item)),
						need.getValue(), state, new HashSet<>(), missing, 0);
				// An unresolved target or exhausted budget aborts the whole plan with only the
				// missing list.
				if (!resolved || pinnedBudgetExhausted)
					return new ConstructionPreparation(null, List.of(), entries(missing), List.of(), List.of(),
							"Расчёт не завершён; попробуйте меньшую постройку");
				// A target counts as unavailable when resolving it grew the total of missing
				// materials.
				if (missing.values().stream().mapToLong(Long::longValue).sum() > missingBefore)
					unavailableTargets.add(item);
				// state.steps holds only the steps added for this target, because the list is
				// cleared after each one.
				for (CraftingStep step : state.steps) {
					if (step.crafting()) {
						class_3955 recipe = recipesById.get(step.recipeId()).comp_1933();
						// With a reusable remainder, each operation is traced alone so the
						// remainder from one can serve the next. Otherwise all operations are
						// traced as one multiplied batch.
						boolean sequential = hasReusableCraftingRemainder(recipe);
						int batches = sequential ? step.operations() : 1;
						int multiplier = sequential ? 1 : step.operations();
						for (int batch = 0; batch < batches; batch++) {
							for (class_1856 ingredient : recipe.method_8117())
								if (!ingredient.method_8103())
									traceConstructionInput(intermediates, sources, ingredient::method_8093,
											multiplier, required);
							addCraftingRemainders(intermediates, recipe, multiplier);
							for (class_1799 output : productionByKey.get(productionKey(null, step.recipeId())).outputs())
								intermediates.add(output, (long) output.method_7947() * multiplier);
						}
					} else {
						MachineRecipeDefinition definition = machineDefinition(step.machine(), step.recipeId());
						for (MachineIngredient input : definition.ingredients())
							traceConstructionInput(intermediates, sources, input.test(),
									(long) input.count() * step.operations(), required);
						for (class_1799 output : definition.outputs())
							intermediates.add(output, (long) output.method_7947() * step.operations());
					}
					operations += step.operations();
					allSteps.add(step);
				}
				// The target itself is drawn from intermediates first, and only then from stored
				// sources.
				traceConstructionInput(intermediates, sources, predicate, need.getValue(), required);
				// after is the running operation count, so a delivery is due once that many
				// operations have finished.
				deliveries.add(new ConstructionDelivery(operations, item, need.getValue()));
				state.steps.clear();
			}
			if (!missing.isEmpty()) {
				// On failure, the missing amounts are folded into required so the material list
				// shows the full need.
				missing.forEach((key, count) -> required.merge(key, count, Long::sum));
				return new ConstructionPreparation(null, entries(required), entries(missing),
						List.copyOf(unavailableTargets), List.of(), "Не хватает исходных материалов");
			}
			DetailedCraftingPlan plan = new DetailedCraftingPlan(List.copyOf(allSteps), state, initialState.copy());
			return new ConstructionPreparation(new PreparedCraftingStart(plan, guard, null),
					entries(required), List.of(), List.of(), List.copyOf(deliveries), "");
		}

		private void traceConstructionInput(PlannerState made, PlannerState source,
												Predicate<class_1799> predicate, long amount,
												Map<StackKey, Long> required) {
			// The made pool is used first, and only the shortfall is charged to source and
			// recorded in required.
			long absent = made.consume(predicate, amount);
			source.consumeTracking(predicate, absent, (key, count) -> required.merge(key, count, Long::sum));
		}

		private List<StoredEntry> entries(Map<StackKey, Long> map) {
			return map.entrySet().stream().map(e -> new StoredEntry(e.getKey().displayStack(), e.getValue())).toList();
		}

		private List<CraftingStep> createPlan(class_2960 recipeId, int operations) {
			DetailedCraftingPlan plan = createDetailedPlan(recipeId, operations, 20_000);
			return plan == null ? null : plan.steps();
		}

		private boolean canCraftQuickly(class_2960 recipeId) {
			return getReachableProductionKeys().contains(productionKey(null, recipeId));
		}

		private boolean canProduceMachineQuickly(IntegratedMachine machine, class_2960 recipeId) {
			return getReachableProductionKeys().contains(productionKey(machine, recipeId));
		}

		private int quickProductionCost(IntegratedMachine machine, class_2960 recipeId) {
			// Called for its side effect of filling reachableProductionCosts. Unreachable keys
			// cost Integer.MAX_VALUE.
			getReachableProductionKeys();
			return reachableProductionCosts.getOrDefault(productionKey(machine, recipeId), Integer.MAX_VALUE);
		}

	}
}
