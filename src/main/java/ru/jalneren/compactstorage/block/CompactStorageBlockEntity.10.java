package ru.jalneren.compactstorage.block;
import java.util.List;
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

import ru.jalneren.compactstorage.machine.IntegratedMachine;

public final class CompactStorageBlockEntity extends class_2586 implements ExtendedScreenHandlerFactory, class_1263 {
	/**
	 * `count` is per operation and is multiplied by the number of operations when resolved.
	 */
	private record MachineIngredient(Predicate<class_1799> test, int count, java.util.List<class_1799> matchingStacks) {}

	private record MachineRecipeDefinition(java.util.List<MachineIngredient> ingredients, java.util.List<class_1799> outputs, class_1799 displayOutput, int time, int power, @org.jetbrains.annotations.Nullable Object sourceRecipe) {
		@org.jetbrains.annotations.Nullable public Object sourceRecipe() { return this.sourceRecipe; }
	}

	/**
	 * A null machine means a workbench recipe looked up in `recipesById`.
	 */
	private record ProductionRecipe(IntegratedMachine machine, class_2960 recipeId, java.util.List<class_1799> outputs) {}

	public record CraftingPreview(List<StoredEntry> materials, List<StoredEntry> steps, long estimatedTicks) {}

	private record DetailedCraftingPlan(java.util.List<CraftingStep> steps, PlannerState finalState, PlannerState sourceState) {}

	// Works out how requested items can be produced from stored stock, workbench recipes and machines,
	// within a bounded amount of work and time.
	private final class RecursiveCraftingPlanner {
		private final java.util.Map<class_2960, class_8786<class_3955>> recipesById = new java.util.LinkedHashMap<>();
		private final java.util.List<ProductionRecipe> productionRecipes = new java.util.ArrayList<>();
		private final java.util.Map<String, ProductionRecipe> productionByKey = new java.util.LinkedHashMap<>();
		private final java.util.Map<class_1792, java.util.List<ProductionRecipe>> productionByOutput = new java.util.LinkedHashMap<>();
		private final java.util.Map<StackKey, java.util.List<ProductionRecipe>> productionByExactOutput = new java.util.LinkedHashMap<>();
		private final java.util.Map<String, Integer> adjustedMachineTimes = new java.util.LinkedHashMap<>();
		private final PlannerState initialState = new PlannerState();
		private boolean lastPinnedPreferenceUsed;
		private final java.util.Map<String, Integer> localProductionCostCache = new java.util.LinkedHashMap<>();
		private int localCostWorkRemaining = 8_000;
		private int pinnedWorkRemaining;
		private long pinnedDeadlineNanos;
		private boolean pinnedBudgetExhausted;
		/**
		 * Resolves `operations` runs of one production into `state`, recursing into ingredients.
		 * The key stays in `visiting` only while this call runs, so cycles fail but sibling
		 * branches may still use the same recipe. Depth is capped at 64.
		 */
		private boolean resolvePinnedProduction(@org.jetbrains.annotations.Nullable IntegratedMachine machine, class_2960 recipeId, int operations, PlannerState state, java.util.Set<String> visiting, java.util.LinkedHashMap<StackKey, Long> missing, int depth) {
			if (operations <= 0) return true;
			if (!consumePinnedWork()) return false;
			String key = productionKey(machine, recipeId);
			ProductionRecipe production = this.productionByKey.get(key);
			if (production == null || depth > 64 || !visiting.add(key)) return false;
			try {
				if (machine == null) {
					class_8786<class_3955> entry = this.recipesById.get(recipeId);
					if (entry == null) return false;
					class_3955 recipe = entry.comp_1933();
					// Each operation runs on its own here, so a remainder left by one operation
					// can feed the next. Outputs are added inside this loop, and the early return
					// skips the bulk output step below so they are not counted twice.
					if (hasStatefulCraftingRemainder(recipe)) {
						for (int operation = 0; operation < operations; operation++) {
							if (!consumePinnedWork()) return false;
							for (class_1856 ingredient : recipe.method_8117()) {
								if (ingredient.method_8103()) continue;
								class_1799 consumed = state.consumeOne(ingredient::method_8093);
								if (!consumed.method_7960()) {
									class_1799 remainder = recipeRemainder(consumed);
									if (!remainder.method_7960()) state.add(remainder, remainder.method_7947());
									continue;
								}
								if (!this.resolvePinnedPredicate(ingredient::method_8093, java.util.Arrays.asList(ingredient.method_8105()), 1, state, visiting, missing, depth + 1)) return false;
								class_1799 remainder = craftingRemainder(ingredient);
								if (!remainder.method_7960()) state.add(remainder, remainder.method_7947());
							}
							for (class_1799 output : production.outputs()) state.add(output, output.method_7947());
						}
						state.addStep(machine, recipeId, operations);
						return true;
					}
					for (class_1856 ingredient : recipe.method_8117()) {
						if (ingredient.method_8103()) continue;
						if (!this.resolvePinnedPredicate(ingredient::method_8093, java.util.Arrays.asList(ingredient.method_8105()), operations, state, visiting, missing, depth + 1)) return false;
					}
					// In the bulk path, remainders are added once for all operations, after every
					// ingredient has been resolved.
					addCraftingRemainders(state, recipe, operations);
				} else {
					MachineRecipeDefinition definition = this.machineDefinition(machine, recipeId);
					if (definition == null) return false;
					for (MachineIngredient ingredient : definition.ingredients()) {
						long needed = saturatingMultiply(ingredient.count(), operations);
						if (!this.resolvePinnedPredicate(ingredient.test(), ingredient.matchingStacks(), needed, state, visiting, missing, depth + 1)) return false;
					}
				}
				for (class_1799 output : production.outputs()) state.add(output, saturatingMultiply(output.method_7947(), operations));
				state.addStep(machine, recipeId, operations);
				return true;
			} finally {
				visiting.remove(key);
			}
		}

		/**
		 * Takes what `state` already holds. For any shortfall it tries at most four ranked
		 * producers, each on a copy of the state. The first that covers the need with no cycle
		 * penalty and no new missing items wins outright. Otherwise it keeps the lowest cycle
		 * penalty, then the fewest added missing items. If every producer fails, it reports the
		 * richest failure diagnostic or records the shortfall as a missing leaf.
		 */
		private boolean resolvePinnedPredicate(Predicate<class_1799> ingredient, java.util.List<class_1799> matchingStacks, long amount, PlannerState state, java.util.Set<String> visiting, java.util.LinkedHashMap<StackKey, Long> missing, int depth) {
			if (!consumePinnedWork()) return false;
			long absent = state.consume(ingredient, amount);
			if (absent == 0L) return true;
			// The representative comes from the first listed stack that passes the test, or is
			// field_8037 when none does.
			class_1799 representative = matchingStacks.stream().filter(ingredient).findFirst().map(stack -> stack.method_46651(1)).orElse(class_1799.field_8037);
			if (isSourceOnly(matchingStacks)) return recordPinnedLeaf(ingredient, representative, absent, state, missing);
			java.util.LinkedHashMap<String, ProductionRecipe> candidates = new java.util.LinkedHashMap<>();
			for (class_1799 matchingStack : matchingStacks) {
				// When method_7985 holds, producers are looked up by exact stack key; otherwise by
				// item alone.
				java.util.List<ProductionRecipe> matchingProductions = matchingStack.method_7985()
						? this.productionByExactOutput.getOrDefault(new StackKey(matchingStack), java.util.List.of())
						: this.productionByOutput.getOrDefault(matchingStack.method_7909(), java.util.List.of());
				for (ProductionRecipe candidate : matchingProductions) {
					String key = productionKey(candidate.machine(), candidate.recipeId());
					if (!this.isExcludedAutomaticDependency(candidate) && !visiting.contains(key) && matchesRecipePreference(candidate, ingredient)) {
						candidates.putIfAbsent(key, candidate);
					}
				}
			}
			// With no listed stacks, every known production is scanned and its outputs are tested
			// against the predicate.
			if (matchingStacks.isEmpty()) {
				for (ProductionRecipe candidate : this.productionRecipes) {
					String key = productionKey(candidate.machine(), candidate.recipeId());
					if (!this.isExcludedAutomaticDependency(candidate) && !visiting.contains(key)
							&& matchesRecipePreference(candidate, ingredient)
							&& candidate.outputs().stream().anyMatch(ingredient)) candidates.putIfAbsent(key, candidate);
				}
			}
			java.util.List<ProductionRecipe> preferred = candidates.values().stream()
					.filter(candidate -> isPreferredProduction(candidate, ingredient))
					.toList();
			if (!preferred.isEmpty()) this.lastPinnedPreferenceUsed = true;
			// If any preferred producers exist, they replace all other candidates.
			java.util.List<ProductionRecipe> ranked = (preferred.isEmpty() ? candidates.values() : (java.util.Collection<ProductionRecipe>) preferred)
					.stream()
					.sorted(localCandidateOrder(ingredient, absent, state))
					.toList();
			if (ranked.isEmpty()) return recordPinnedLeaf(ingredient, representative, absent, state, missing);
			PlannerState bestState = null;
			java.util.LinkedHashMap<StackKey, Long> bestMissing = null;
			java.util.LinkedHashMap<StackKey, Long> bestDiagnosticMissing = null;
			long bestCyclePenalty = Long.MAX_VALUE;
			long bestMissingAdded = Long.MAX_VALUE;
			long bestDiagnosticScore = -1L;
			int checked = 0;
			for (ProductionRecipe selected : ranked) {
				if (!consumePinnedWork() || ++checked > 4) break;
				long outputCount = selected.outputs().stream().filter(ingredient).mapToLong(class_1799::method_7947).sum();
				if (outputCount <= 0L) continue;
				// Ceiling division: 10 absent with 4 per operation needs 3 operations. The cap of
				// 1,000,000 keeps the cast to int in range.
				int operations = (int) Math.min(1_000_000L, (absent + outputCount - 1L) / outputCount);
				// The candidate works on copies, so a failed or rejected attempt leaves the
				// caller's state and missing map unchanged.
				PlannerState candidateState = state.copy();
				java.util.LinkedHashMap<StackKey, Long> candidateMissing = new java.util.LinkedHashMap<>(missing);
				if (!this.resolvePinnedProduction(selected.machine(), selected.recipeId(), operations, candidateState, visiting, candidateMissing, depth + 1)) {
					long diagnosticScore = diagnosticExpansionScore(missing, candidateMissing);
					if (diagnosticScore > bestDiagnosticScore) {
						bestDiagnosticScore = diagnosticScore;
						bestDiagnosticMissing = candidateMissing;
					}
					// Once the budget is gone, every later call fails, so trying further
					// candidates is pointless.
					if (this.pinnedBudgetExhausted) break;
					continue;
				}
				// Production alone is not enough: sub-recipes may have used up part of what was
				// produced, leaving the request short.
				long stillMissing = candidateState.consume(ingredient, absent);
				if (stillMissing != 0L) continue;
				long missingAdded = diagnosticExpansionScore(missing, candidateMissing);
				long cyclePenalty = pinnedCyclePenalty(missing, candidateMissing, visiting);
				if (cyclePenalty == 0L && missingAdded == 0L) {
					state.restore(candidateState);
					missing.clear();
					missing.putAll(candidateMissing);
					return true;
				}
				if (bestState == null
						|| cyclePenalty < bestCyclePenalty
						|| (cyclePenalty == bestCyclePenalty && missingAdded < bestMissingAdded)) {
					bestState = candidateState;
					bestMissing = candidateMissing;
					bestCyclePenalty = cyclePenalty;
					bestMissingAdded = missingAdded;
				}
				// Among preferred producers, the first success is final. Among ordinary ones, the
				// search goes on for a better result.
				if (preferred.isEmpty()) continue;
				break;
			}
			if (bestState != null) {
				state.restore(bestState);
				missing.clear();
				missing.putAll(bestMissing);
				return true;
			}
			// The failure with the largest diagnostic expansion replaces `missing`. If it adds
			// nothing, the shortfall falls through to a plain leaf.
			if (bestDiagnosticMissing != null && !bestDiagnosticMissing.equals(missing)) {
				missing.clear();
				missing.putAll(bestDiagnosticMissing);
				return false;
			}
			return recordPinnedLeaf(ingredient, representative, absent, state, missing);
		}

		// Spends one unit of the pinned planning budget; once the budget, the deadline or the thread runs out, planning stops for good.
		private boolean consumePinnedWork() {
			if (this.pinnedBudgetExhausted) return false;
			if (this.pinnedWorkRemaining-- <= 0 || System.nanoTime() > this.pinnedDeadlineNanos || Thread.currentThread().isInterrupted()) {
				this.pinnedBudgetExhausted = true;
				return false;
			}
			return true;
		}

		/**
		 * Counts newly missing amounts of items that a production still on the `visiting` path
		 * outputs. Such a plan would need what an enclosing step makes. Each entry is counted
		 * once.
		 */
		private long pinnedCyclePenalty(java.util.Map<StackKey, Long> before, java.util.Map<StackKey, Long> after, java.util.Set<String> visiting) {
			long penalty = 0L;
			for (java.util.Map.Entry<StackKey, Long> entry : after.entrySet()) {
				long added = entry.getValue() - before.getOrDefault(entry.getKey(), 0L);
				if (added <= 0L) continue;
				for (String activeKey : visiting) {
					ProductionRecipe active = this.productionByKey.get(activeKey);
					if (active != null && active.outputs().stream().anyMatch(output -> new StackKey(output).equals(entry.getKey()))) {
						penalty = saturatingAdd(penalty, added);
						break;
					}
				}
			}
			return penalty;
		}

		@org.jetbrains.annotations.Nullable private ProductionRecipe chooseLocalCandidate(java.util.Collection<ProductionRecipe> candidates, Predicate<class_1799> requested, long requestedAmount, PlannerState state) {
			return candidates.stream()
					.min(localCandidateOrder(requested, requestedAmount, state))
					.orElse(null);
		}

		/**
		 * Order: lowest estimated total cost, then quick cost, then processing ticks, then most
		 * inputs already available, then key for stable ties.
		 */
		private java.util.Comparator<ProductionRecipe> localCandidateOrder(Predicate<class_1799> requested, long requestedAmount, PlannerState state) {
			return java.util.Comparator.<ProductionRecipe>comparingLong(candidate -> this.estimateLocalCandidateCost(candidate, requested, requestedAmount))
					.thenComparingInt(candidate -> quickProductionCost(candidate.machine(), candidate.recipeId()))
					.thenComparingLong(candidate -> this.estimateLocalProcessingTicks(candidate, requested, requestedAmount))
					.thenComparing(java.util.Comparator.<ProductionRecipe>comparingLong(candidate -> this.localAvailableInputScore(candidate, requested, requestedAmount, state)).reversed())
					.thenComparing(candidate -> productionKey(candidate.machine(), candidate.recipeId()));
		}

		/**
		 * Long.MAX_VALUE sorts producers without a matching output last.
		 */
		private long estimateLocalCandidateCost(ProductionRecipe production, Predicate<class_1799> requested, long requestedAmount) {
			long outputCount = production.outputs().stream().filter(requested).mapToLong(class_1799::method_7947).sum();
			if (outputCount <= 0L) return Long.MAX_VALUE;
			long operations = Math.min(1_000_000L, (requestedAmount + outputCount - 1L) / outputCount);
			return saturatingMultiply(operations, Math.max(1, this.estimateLocalProductionCost(production, new java.util.HashSet<>(), 0)));
		}

		private long estimateLocalProcessingTicks(ProductionRecipe production, Predicate<class_1799> requested, long requestedAmount) {
			long outputCount = production.outputs().stream().filter(requested).mapToLong(class_1799::method_7947).sum();
			if (outputCount <= 0L) return Long.MAX_VALUE;
			long operations = Math.min(1_000_000L, (requestedAmount + outputCount - 1L) / outputCount);
			// Machine recipes without an adjusted time default to 20 ticks per operation.
			int perOperation = production.machine() == null
					? getWorkbenchCraftTicks()
					: this.adjustedMachineTimes.getOrDefault(productionKey(production.machine(), production.recipeId()), 20);
			return saturatingMultiply(operations, perOperation);
		}

		private long localAvailableInputScore(ProductionRecipe production, Predicate<class_1799> requested, long requestedAmount, PlannerState state) {
			long outputCount = production.outputs().stream().filter(requested).mapToLong(class_1799::method_7947).sum();
			// Long.MIN_VALUE sorts last because this score is compared in reverse.
			if (outputCount <= 0L) return Long.MIN_VALUE;
			long operations = Math.min(1_000_000L, (requestedAmount + outputCount - 1L) / outputCount);
			long score = 0L;
			if (production.machine() == null) {
				class_8786<class_3955> entry = this.recipesById.get(production.recipeId());
				if (entry == null) return Long.MIN_VALUE;
				for (class_1856 ingredient : entry.comp_1933().method_8117()) {
					if (ingredient.method_8103()) continue;
					// A workbench ingredient is used once per operation, so availability counts up
					// to `operations`.
					score = saturatingAdd(score, Math.min(operations, availableMatching(state, ingredient::method_8093)));
				}
				return score;
			}
			MachineRecipeDefinition definition = this.machineDefinition(production.machine(), production.recipeId());
			if (definition == null) return Long.MIN_VALUE;
			for (MachineIngredient ingredient : definition.ingredients()) {
				long needed = saturatingMultiply(ingredient.count(), operations);
				score = saturatingAdd(score, Math.min(needed, availableMatching(state, ingredient.test())));
			}
			return score;
		}

		private long availableMatching(PlannerState state, Predicate<class_1799> ingredient) {
			long available = 0L;
			for (java.util.Map.Entry<StackKey, Long> entry : state.resources.entrySet()) {
				if (ingredient.test(entry.getKey().displayStack())) available = saturatingAdd(available, entry.getValue());
			}
			return available;
		}

		/**
		 * Cost is 1 plus the ingredient costs, clamped at 1,000,000. That value also stands for
		 * too deep, out of budget, a cycle or an unknown recipe, and such early returns are never
		 * cached.
		 */
		private int estimateLocalProductionCost(ProductionRecipe production, java.util.Set<String> visiting, int depth) {
			String key = productionKey(production.machine(), production.recipeId());
			Integer cached = this.localProductionCostCache.get(key);
			if (cached != null) return cached;
			// The 8,000-unit budget is shared by every estimate this planner makes and is not
			// refilled here.
			if (depth > 40 || this.localCostWorkRemaining-- <= 0 || !visiting.add(key)) return 1_000_000;
			int cost = 1;
			try {
				if (production.machine() == null) {
					class_8786<class_3955> entry = this.recipesById.get(production.recipeId());
					if (entry == null) return 1_000_000;
					for (class_1856 ingredient : entry.comp_1933().method_8117()) {
						if (ingredient.method_8103()) continue;
						int ingredientCost = this.estimateLocalIngredientCost(ingredient::method_8093, java.util.Arrays.asList(ingredient.method_8105()), visiting, depth + 1);
						cost = boundedLocalCostAdd(cost, Math.max(1, ingredientCost));
					}
				} else {
					MachineRecipeDefinition definition = this.machineDefinition(production.machine(), production.recipeId());
					if (definition == null) return 1_000_000;
					for (MachineIngredient ingredient : definition.ingredients()) {
						int ingredientCost = this.estimateLocalIngredientCost(ingredient.test(), ingredient.matchingStacks(), visiting, depth + 1);
						cost = boundedLocalCostAdd(cost, boundedLocalCostMultiply(Math.max(1, ingredientCost), ingredient.count()));
					}
				}
			} finally {
				visiting.remove(key);
			}
			this.localProductionCostCache.put(key, cost);
			return cost;
		}

		private int estimateLocalIngredientCost(Predicate<class_1799> ingredient, java.util.List<class_1799> matchingStacks, java.util.Set<String> visiting, int depth) {
			// Stock held in the initial state counts as free, whatever later steps consume.
			if (this.initialState.resources.keySet().stream().map(StackKey::displayStack).anyMatch(ingredient)) return 0;
			if (isSourceOnly(matchingStacks)) return 100;
			java.util.LinkedHashMap<String, ProductionRecipe> candidates = new java.util.LinkedHashMap<>();
			for (class_1799 matchingStack : matchingStacks) {
				java.util.List<ProductionRecipe> productions = matchingStack.method_7985()
						? this.productionByExactOutput.getOrDefault(new StackKey(matchingStack), java.util.List.of())
						: this.productionByOutput.getOrDefault(matchingStack.method_7909(), java.util.List.of());
				for (ProductionRecipe candidate : productions) {
					String key = productionKey(candidate.machine(), candidate.recipeId());
					if (!this.isExcludedAutomaticDependency(candidate) && !visiting.contains(key) && matchesRecipePreference(candidate, ingredient)) {
						candidates.putIfAbsent(key, candidate);
					}
				}
			}
			if (matchingStacks.isEmpty()) {
				for (ProductionRecipe candidate : this.productionRecipes) {
					String key = productionKey(candidate.machine(), candidate.recipeId());
					if (!this.isExcludedAutomaticDependency(candidate) && !visiting.contains(key)
							&& matchesRecipePreference(candidate, ingredient)
							&& candidate.outputs().stream().anyMatch(ingredient)) candidates.putIfAbsent(key, candidate);
				}
			}
			java.util.List<ProductionRecipe> preferred = candidates.values().stream().filter(candidate -> isPreferredProduction(candidate, ingredient)).toList();
			java.util.Collection<ProductionRecipe> source = preferred.isEmpty() ? candidates.values() : preferred;
			int best = 1_000_000;
			for (ProductionRecipe candidate : source) best = Math.min(best, this.estimateLocalProductionCost(candidate, visiting, depth + 1));
			// No usable producer costs 100, the same as a source-only ingredient.
			return best == 1_000_000 ? 100 : best;
		}

		/**
		 * Clamps at the cap: 999,999 + 5 gives 1,000,000.
		 */
		private int boundedLocalCostAdd(int left, int right) {
			return left < 1_000_000 && right < 1_000_000 && left <= 1_000_000 - right ? left + right : 1_000_000;
		}

		private int boundedLocalCostMultiply(int value, int multiplier) {
			// A non-positive value or multiplier yields 0.
			if (value <= 0 || multiplier <= 0) return 0;
			if (value >= 1_000_000 || value > 1_000_000 / multiplier) return 1_000_000;
			return value * multiplier;
		}

		/**
		 * Records the shortfall in `missing`, then adds and consumes the same amount, so planning
		 * goes on as if it were supplied. It returns false for an empty representative or a
		 * non-positive amount.
		 */
		private boolean recordPinnedLeaf(Predicate<class_1799> ingredient, class_1799 representative, long amount, PlannerState state, java.util.LinkedHashMap<StackKey, Long> missing) {
			if (representative.method_7960() || amount <= 0L) return false;
			missing.merge(new StackKey(representative), amount, CompactStorageBlockEntity::saturatingCountAdd);
			state.add(representative, amount);
			return state.consume(ingredient, amount) == 0L;
		}

		/**
		 * Only the first output is removed, so existing stock of it cannot satisfy the request.
		 */
		private void excludeExistingTargetOutputs(PlannerState state, ProductionRecipe target) {
			if (target == null || target.outputs().isEmpty()) return;
			state.removeExact(target.outputs().get(0));
		}

		/**
		 * A plan that cannot be built yields an empty preview with zero ticks. Planning is limited
		 * to 20,000 work units.
		 */
		private CraftingPreview createPreview(class_2960 recipeId, int operations) {
			DetailedCraftingPlan plan = createDetailedPlan(recipeId, operations, 20_000);
			if (plan == null) return new CraftingPreview(java.util.List.of(), java.util.List.of(), 0L);
			return buildPreview(plan, java.util.List.of());
		}

		private CraftingPreview createMachinePreview(IntegratedMachine machine, class_2960 recipeId, int operations) {
			DetailedCraftingPlan plan = createDetailedMachinePlan(machine, recipeId, operations, 20_000);
			if (plan == null) return new CraftingPreview(java.util.List.of(), java.util.List.of(), 0L);
			return buildPreview(plan, java.util.List.of());
		}

	}
}
