package ru.jalneren.compactstorage.block;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.item.InventoryStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1874;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3611;
import net.minecraft.class_3612;
import net.minecraft.class_3956;
import net.minecraft.class_7923;
import net.minecraft.class_8786;

import org.jetbrains.annotations.Nullable;
import reborncore.common.crafting.RebornFluidRecipe;
import reborncore.common.crafting.RebornRecipe;
import reborncore.common.crafting.ingredient.RebornIngredient;
import reborncore.common.fluid.FluidValue;
import reborncore.common.fluid.container.FluidInstance;
import reborncore.common.powerSystem.PowerAcceptorBlockEntity;
import reborncore.common.util.Tank;
import ru.jalneren.compactstorage.compat.AlloyForgeryCompat;
import ru.jalneren.compactstorage.machine.IntegratedMachine;

import techreborn.api.recipe.recipes.FluidReplicatorRecipe;
import techreborn.api.recipe.recipes.FusionReactorRecipe;
import techreborn.blockentity.machine.tier1.RecyclerBlockEntity;
import techreborn.init.TRContent;
import techreborn.items.DynamicCellItem;

public final class CompactStorageBlockEntity extends class_2586 implements ExtendedScreenHandlerFactory, class_1263 {
  /**
   * Keyed weakly by the recipe manager object, so a replaced manager's cached definitions can be
   * collected once nothing else holds the old manager.
   */
  private static final Map<Object, Map<String, CachedMachineDefinition>> MACHINE_DEFINITION_CACHE =
      Collections.synchronizedMap(new WeakHashMap<>());
  private static final class_2960 TECH_REBORN_CELL_EMPTYING_RECIPE =
      new class_2960("techreborn", "extractor/cell");

  private final Map<StackKey, Long> contents = new LinkedHashMap<>();

  private final Map<StackKey, Long> reservedContents = new LinkedHashMap<>();

  private final Map<FluidVariant, Long> pipedFluids = new LinkedHashMap<>();

  private record MachineIngredient(Predicate<class_1799> test, int count, List<class_1799> matchingStacks) {
  }

  private record MachineRecipeDefinition(
      List<MachineIngredient> ingredients,
      List<class_1799> outputs,
      class_1799 displayOutput,
      int time,
      int power,
      @Nullable Object sourceRecipe) {
    @Nullable
    public Object sourceRecipe() {
      return this.sourceRecipe;
    }
  }

  private record CachedMachineDefinition(Object recipeIdentity, MachineRecipeDefinition definition) {
  }

  private boolean canRunLinkedRecipe(final IntegratedMachine machine, final MachineRecipeDefinition definition) {
    if (machine == null || !machine.isLinkedMultiblock()) {
      return true;
    }
    final class_2586 controller = getLinkedController(machine);
    if (!machine.isControllerOperational(controller)) return false;
    if (machine.isAlloyForgery()) {
      return AlloyForgeryCompat.canRun(controller, definition.sourceRecipe());
    }
    if (!(definition.sourceRecipe() instanceof RebornRecipe source)) return true;
    // A recipe can still run when canCraft fails, as long as it is a non-replicator fluid recipe
    // whose tank can be topped up from piped fluid or stored containers.
    return source.canCraft(controller) || source instanceof RebornFluidRecipe fluidRecipe
        && !(fluidRecipe instanceof FluidReplicatorRecipe)
        && canSupplyLinkedFluid(fluidRecipe, controller);
  }

  private boolean canSupplyLinkedFluid(final RebornFluidRecipe recipe, final class_2586 controller) {
    final Tank tank = recipe.getTank(controller);
    final FluidInstance required = recipe.getFluidInstance();
    final long requiredAmount = required.getAmount().getRawValue();
    // A tank holding a different fluid is rejected below, because fluids cannot be mixed.
    final long tankAmount = tank.isEmpty() ? 0L : tank.getFluidAmount().getRawValue();
    if (!tank.isEmpty() && tank.getFluid() != required.getFluid()) return false;
    if (tankAmount >= requiredAmount) return true;
    final long free = tank.getFreeSpace().getRawValue();
    // Piped fluid is capped by free space. Example: tank 1000, required 4000, free 2000, piped
    // 3000 gives supplied 2000, so the total is 3000 and containers are checked next.
    long supplied = Math.min(free, getPipedFluidAmount(required.getFluid()));
    if (tankAmount + supplied >= requiredAmount) return true;
    for (final Map<StackKey, Long> source : jobSupplyMaps()) {
      for (final var entry : source.entrySet()) {
        final ContainerDrain drain = drainContainer(entry.getKey().displayStack(), required.getFluid(), false);
        // A container whose drain would not fit in the remaining space is skipped, because
        // containers are only drained whole.
        if (drain.amount() <= 0L || drain.amount() > free - supplied
            || !canStoreContainerRemainder(entry.getKey(), entry.getValue(), drain.remainder())) continue;
        // Example: 81000 space left and 27000 per container gives at most 3 containers, fewer if
        // fewer are stored.
        final long usableContainers = Math.min(entry.getValue(), (free - supplied) / drain.amount());
        supplied += usableContainers * drain.amount();
        if (tankAmount + supplied >= requiredAmount) return true;
      }
    }
    return false;
  }

  private boolean ensureLinkedRecipeFluid(
      final IntegratedMachine machine,
      final MachineRecipeDefinition definition,
      final class_3222 player) {
    if (machine == null || !machine.isLinkedMultiblock()
        || !(definition.sourceRecipe() instanceof RebornFluidRecipe fluidRecipe)
        || fluidRecipe instanceof FluidReplicatorRecipe) return true;
    final class_2586 controller = getLinkedController(machine);
    if (controller == null) return false;
    final Tank tank = fluidRecipe.getTank(controller);
    final FluidInstance required = fluidRecipe.getFluidInstance();
    final long requiredAmount = required.getAmount().getRawValue();
    if (!tank.isEmpty() && tank.getFluid() != required.getFluid()) return false;
    // Each pass adds piped fluid or exactly one container. A pass that adds nothing returns false,
    // so the loop cannot spin forever.
    while ((tank.isEmpty() ? 0L : tank.getFluidAmount().getRawValue()) < requiredAmount) {
      final long missing = requiredAmount - (tank.isEmpty() ? 0L : tank.getFluidAmount().getRawValue());
      // Clamped to free space so the tank is never overfilled.
      final long piped = takePipedFluid(required.getFluid(), Math.min(missing, tank.getFreeSpace().getRawValue()));
      if (piped > 0L) {
        if (tank.isEmpty()) tank.setFluid(required.getFluid());
        tank.getFluidInstance().addAmount(FluidValue.fromRaw(piped));
        controller.method_5431();
        this.method_5431();
        continue;
      }
      boolean transferred = false;
      for (final Map<StackKey, Long> source : jobSupplyMaps()) {
        // Iterates over a copy because the source map is modified inside the loop.
        for (final var entry : new ArrayList<>(source.entrySet())) {
          if (entry.getValue() <= 0L) continue;
          // The dry run checks that the amount fits and the remainder can be stored before
          // anything is consumed. The committed drain then repeats it for real.
          final ContainerDrain preview = drainContainer(entry.getKey().displayStack(), required.getFluid(), false);
          if (preview.amount() <= 0L || preview.amount() > tank.getFreeSpace().getRawValue()
              || !canStoreContainerRemainder(entry.getKey(), entry.getValue(), preview.remainder())) continue;
          final ContainerDrain drained = drainContainer(entry.getKey().displayStack(), required.getFluid(), true);
          if (drained.amount() <= 0L) continue;
          // A count of one removes the key, so the maps never hold zero counts.
          if (entry.getValue() == 1L) source.remove(entry.getKey());
          else source.put(entry.getKey(), entry.getValue() - 1L);
          if (!drained.remainder().method_7960()) {
            // During an active job the empty container goes back to the reserved items, so it
            // stays available to that job.
            if (hasActiveJob()) addReserved(drained.remainder(), drained.remainder().method_7947());
            else insertProducedItem(drained.remainder(), drained.remainder().method_7947());
          }
          if (tank.isEmpty()) tank.setFluid(required.getFluid());
          tank.getFluidInstance().addAmount(FluidValue.fromRaw(drained.amount()));
          controller.method_5431();
          this.method_5431();
          transferred = true;
          break;
        }
        if (transferred) break;
      }
      if (!transferred) return false;
    }
    return true;
  }

  private long getPipedFluidAmount(final class_3611 fluid) {
    long amount = 0L;
    for (final var entry : pipedFluids.entrySet()) {
      if (entry.getKey().getFluid() == fluid) amount += entry.getValue();
    }
    return amount;
  }

  private long takePipedFluid(final class_3611 fluid, final long requested) {
    if (requested <= 0L) return 0L;
    // Takes only from the first variant of the fluid. One call can return less than requested even
    // when other variants hold more, and callers loop to cover that.
    for (final var entry : new ArrayList<>(pipedFluids.entrySet())) {
      if (entry.getKey().getFluid() != fluid) continue;
      final long taken = Math.min(requested, entry.getValue());
      if (taken == entry.getValue()) pipedFluids.remove(entry.getKey());
      else pipedFluids.put(entry.getKey(), entry.getValue() - taken);
      return taken;
    }
    return 0L;
  }

  private boolean canStoreContainerRemainder(
      final StackKey sourceKey,
      final long sourceCount,
      final class_1799 remainder) {
    // The remainder fits if it is empty, if its type is already stored or reserved, if the source
    // stack is about to vanish and free its type slot, or if there is room for a new type.
    return remainder.method_7960()
        || contents.containsKey(findEquivalentStorageKey(remainder))
        || reservedContents.containsKey(new StackKey(remainder))
        || sourceCount == 1L
        || contents.size() < getMaxTypes();
  }

  private List<Map<StackKey, Long>> jobSupplyMaps() {
    // During a job, reserved items are drawn first and the general contents second. When idle,
    // only the contents are used.
    return hasActiveJob() ? List.of(reservedContents, contents) : List.of(contents);
  }

  private ContainerDrain drainContainer(final class_1799 source, final class_3611 fluid, final boolean commit) {
    // Works on a one-item copy held in a temporary inventory, so the item's fluid storage can
    // rewrite that slot.
    final class_1799 single = source.method_46651(1);
    final class_1277 temporary = new class_1277(single);
    final ContainerItemContext context = ContainerItemContext.ofSingleSlot(
        InventoryStorage.of(temporary, null).getSlot(0));
    final Storage<FluidVariant> fluidStorage = context.find(FluidStorage.ITEM);
    if (fluidStorage == null) return new ContainerDrain(0L, class_1799.field_8037);
    long extracted;
    // The drain always works on a one-item copy, so committing never touches the source stack.
    try (var transaction = Transaction.openOuter()) {
      // One extraction takes at most 81000 droplets of the fluid.
      extracted = fluidStorage.extract(FluidVariant.of(fluid), 81000L, transaction);
      // Returning inside the try closes the transaction uncommitted, which aborts it.
      if (extracted <= 0L) return new ContainerDrain(0L, class_1799.field_8037);
      transaction.commit();
    }
    // Read after commit, because the committed extraction may have replaced the item in the slot.
    // It is copied so the result does not share the temporary inventory's stack.
    final class_1799 remainder = temporary.method_5438(0).method_7972();
    return new ContainerDrain(extracted, remainder);
  }

  private record ContainerDrain(long amount, class_1799 remainder) {
  }

  private boolean useMachineEnergy(
      final IntegratedMachine machine,
      final MachineRecipeDefinition definition,
      final long energyPerTick,
      final int progress) {
    if (machine == null || !machine.isLinkedMultiblock()) {
      // Unlinked machines pay from this block's own energy buffer.
      if (this.energyStorage.amount < energyPerTick) {
        return false;
      }
      this.energyStorage.amount -= energyPerTick;
      return true;
    }
    final class_2586 blockEntity = getLinkedController(machine);
    if (machine.isAlloyForgery()) {
      // At least 1 fuel per tick is charged, even when the recipe's power is 0 or negative.
      final int requiredFuel = Math.max(1, definition.power());
      if (AlloyForgeryCompat.consumeFuel(blockEntity, requiredFuel)) return true;
      // One fuel item is added, then consumption is retried once.
      if (!refillAlloyForge(blockEntity)) return false;
      return AlloyForgeryCompat.consumeFuel(blockEntity, requiredFuel);
    }
    if (!(blockEntity instanceof PowerAcceptorBlockEntity controller)) {
      return false;
    }
    // On the first fusion tick, the start energy must be available together with that tick's cost.
    // For recipes with positive power the tick cost is 0 and energyPerTick is credited instead.
    if (definition.sourceRecipe() instanceof FusionReactorRecipe fusion && progress == 0) {
      final long startEnergy = fusion.getStartEnergy();
      final long tickEnergy = definition.power() > 0 ? 0L : energyPerTick;
      if (controller.getStored() < startEnergy + tickEnergy) return false;
      controller.useEnergy(startEnergy);
      if (tickEnergy > 0L) controller.useEnergy(tickEnergy);
      else controller.setStored(controller.getStored() + energyPerTick);
      return true;
    }
    // Later ticks of positive-power fusion recipes only add energy and are never refused.
    if (definition.sourceRecipe() instanceof FusionReactorRecipe && definition.power() > 0) {
      controller.setStored(controller.getStored() + energyPerTick);
      return true;
    }
    if (controller.getStored() < energyPerTick) return false;
    controller.useEnergy(energyPerTick);
    return true;
  }

  private boolean finishLinkedRecipe(
      final IntegratedMachine machine,
      final MachineRecipeDefinition definition) {
    if (machine == null || !machine.isLinkedMultiblock() || definition.sourceRecipe() == null
        || machine.isAlloyForgery()) return true;
    final class_2586 controller = getLinkedController(machine);
    // A missing controller or a failed onCraft fails the finish.
    return controller != null && definition.sourceRecipe() instanceof RebornRecipe source && source.onCraft(controller);
  }

  private boolean refillAlloyForge(final class_2586 controller) {
    for (final Map<StackKey, Long> source : jobSupplyMaps()) {
      for (final var entry : new ArrayList<>(source.entrySet())) {
        if (entry.getValue() <= 0L) continue;
        final class_1799 fuelStack = entry.getKey().displayStack();
        final int fuel = AlloyForgeryCompat.fuelValue(fuelStack);
        // Items with no fuel value, or that the forge refuses, are skipped without being consumed.
        if (fuel <= 0 || !AlloyForgeryCompat.addFuel(controller, fuel)) continue;
        if (entry.getValue() == 1L) source.remove(entry.getKey());
        else source.put(entry.getKey(), entry.getValue() - 1L);
        final class_1799 remainder = AlloyForgeryCompat.fuelRemainder(fuelStack);
        if (!remainder.method_7960()) {
          if (hasActiveJob()) addReserved(remainder, remainder.method_7947());
          else insertProducedItem(remainder, remainder.method_7947());
        }
        this.method_5431();
        return true;
      }
    }
    return false;
  }

  private int countMachineUpgrade(final IntegratedMachine machine, final class_1792 item) {
    int count = 0;
    // Checks four upgrade slots.
    for (int slot = 0; slot < 4; slot++) {
      if (getMachineUpgrade(machine, slot).method_31574(item)) count++;
    }
    return count;
  }

  private List<class_2960> getMachineRecipeIds(final IntegratedMachine machine) {
    // Recycler ids are registry ids of the stored item types, one per type.
    if (machine == IntegratedMachine.RECYCLER) {
      return this.contents.keySet().stream()
          .map(key -> class_7923.field_41178.method_10221(key.displayStack().method_7909()))
          .distinct()
          .toList();
    }
    if (machine == IntegratedMachine.ALLOY_FORGERY) {
      return machine.isAvailable() ? AlloyForgeryCompat.getRecipeIds(this.field_11863) : List.of();
    }
    if (machine.isElectricFurnace()) {
      return this.field_11863.method_8433().method_30027(class_3956.field_17546).stream()
          .map(class_8786::comp_1932)
          .toList();
    }
    return machine.recipeType().getRecipeEntries(this.field_11863).stream()
        .map(class_8786::comp_1932)
        .toList();
  }

  private MachineRecipeDefinition getMachineRecipe(final IntegratedMachine machine, final class_2960 recipeId) {
    if (machine == null || this.field_11863 == null) {
      return null;
    }
    if (machine == IntegratedMachine.RECYCLER) {
      if (!class_7923.field_41178.method_10250(recipeId)) {
        return null;
      }
      final class_1792 input = class_7923.field_41178.method_10223(recipeId);
      final class_1799 inputStack = new class_1799(input);
      if (inputStack.method_7960() || !RecyclerBlockEntity.canRecycle(inputStack)) return null;
      final class_1799 scrap = new class_1799(class_7923.field_41178
          .method_10223(new class_2960("techreborn", "scrap")));
      if (scrap.method_7960()) return null;
      final MachineIngredient ingredient = new MachineIngredient(stack -> stack.method_31574(input), 1,
          List.of(inputStack.method_7972()));
      // One of any recyclable item yields one scrap over 25 ticks at power 2, with no source
      // recipe.
      return new MachineRecipeDefinition(List.of(ingredient), List.of(scrap), inputStack.method_7972(), 25, 2, null);
    }
    // An unknown recipe id yields null.
    final class_8786<?> entry = this.field_11863.method_8433().method_8130(recipeId).orElse(null);
    if (entry == null) return null;
    if (machine == IntegratedMachine.ALLOY_FORGERY) {
      if (!machine.isAvailable()) return null;
      final AlloyForgeryCompat.RecipeData alloy = AlloyForgeryCompat.getRecipe(getLinkedController(machine), entry);
      if (alloy == null) return null;
      final List<MachineIngredient> ingredients = alloy.ingredients().stream()
          .map(input -> new MachineIngredient(input.ingredient()::method_8093, input.count(),
              Arrays.stream(input.ingredient().method_8105()).map(class_1799::method_7972).toList()))
          .toList();
      return new MachineRecipeDefinition(
          ingredients,
          List.of(alloy.output().method_7972()),
          alloy.output().method_7972(),
          alloy.time(),
          alloy.fuelPerTick(),
          alloy.sourceRecipe());
    }
    if (machine.isElectricFurnace()
        && entry.comp_1933() instanceof class_1874 recipe
        && recipe.method_17716() == class_3956.field_17546) {
      final List<MachineIngredient> ingredients = recipe.method_8117().stream()
          .filter(i -> !i.method_8103())
          .map(i -> new MachineIngredient(i::method_8093, 1,
              Arrays.stream(i.method_8105()).map(class_1799::method_7972).toList()))
          .toList();
      return new MachineRecipeDefinition(
          ingredients,
          List.of(recipe.method_8110(this.field_11863.method_30349()).method_7972()),
          recipe.method_8110(this.field_11863.method_30349()).method_7972(),
          recipe.method_8167(),
          1,
          null);
    }
    // A recipe of another machine's type gives null, so ids cannot be used across machines.
    if (!(entry.comp_1933() instanceof RebornRecipe recipe) || recipe.getRebornRecipeType() != machine.recipeType()) {
      return null;
    }
    final List<MachineIngredient> ingredients = recipe.getRebornIngredients().stream()
        .map(ingredient -> createMachineIngredient(machine, recipeId, ingredient))
        .toList();
    final List<class_1799> outputs = recipe.getOutputs(this.field_11863.method_30349()).stream()
        .map(class_1799::method_7972)
        .toList();
    final class_1799 displayOutput;
    // Only a fluid replicator recipe may lack item outputs, and it is shown as a cell of its
    // fluid. Any other recipe without outputs is rejected.
    if (!outputs.isEmpty()) {
      displayOutput = outputs.get(0).method_7972();
    } else if (machine == IntegratedMachine.FLUID_REPLICATOR
        && recipe instanceof FluidReplicatorRecipe fluidRecipe) {
      displayOutput = DynamicCellItem.getCellWithFluid(
          fluidRecipe.getFluidInstance().getFluid(),
          1);
    } else {
      return null;
    }
    return new MachineRecipeDefinition(ingredients, outputs, displayOutput, recipe.getTime(),
        recipe.getPower(), recipe);
  }

  private MachineRecipeDefinition getPlannerMachineRecipe(
      final IntegratedMachine machine,
      final class_2960 recipeId) {
    // Recycler, fluid replicator and alloy forgery definitions bypass the cache. Recycler ids are
    // item ids, and alloy definitions depend on the linked controller.
    if (this.field_11863 == null || machine == null || machine == IntegratedMachine.RECYCLER
        || machine == IntegratedMachine.FLUID_REPLICATOR
        || machine == IntegratedMachine.ALLOY_FORGERY) {
      return getMachineRecipe(machine, recipeId);
    }
    final class_8786<?> entry = this.field_11863.method_8433().method_8130(recipeId).orElse(null);
    if (entry == null) return null;
    final Object recipeManager = this.field_11863.method_8433();
    final Map<String, CachedMachineDefinition> definitions;
    synchronized (MACHINE_DEFINITION_CACHE) {
      definitions = MACHINE_DEFINITION_CACHE.computeIfAbsent(recipeManager, manager -> new LinkedHashMap<>());
    }
    final String key = productionKey(machine, recipeId);
    final CachedMachineDefinition cached = definitions.get(key);
    // Reference comparison against the live recipe object. When recipes are reloaded the recipe
    // objects are replaced, so an entry built from an old object misses here and is rebuilt.
    if (cached != null && cached.recipeIdentity() == entry.comp_1933()) {
      return cached.definition();
    }
    final MachineRecipeDefinition definition = getMachineRecipe(machine, recipeId);
    if (definition == null) {
      definitions.remove(key);
    } else {
      definitions.put(key, new CachedMachineDefinition(entry.comp_1933(), definition));
    }
    return definition;
  }

  private MachineIngredient createMachineIngredient(
      final IntegratedMachine machine,
      final class_2960 recipeId,
      final RebornIngredient ingredient) {
    // Counts below 1 are treated as 1.
    final int requiredCount = Math.max(1, ingredient.getCount());
    final List<class_1799> matchingStacks = ingredient.getPreviewStacks().stream()
        .map(class_1799::method_7972)
        .toList();
    // Ingredients listing only empty cells accept no filled cell, except in the cell-emptying recipe.
    final boolean requiresEmptyCell = !matchingStacks.isEmpty()
        && matchingStacks.stream().allMatch(stack -> stack.method_31574(TRContent.CELL)
            && TRContent.CELL.getFluid(stack) == class_3612.field_15906)
        && !isTechRebornCellEmptyingRecipe(machine, recipeId);
    return new MachineIngredient(stack -> {
      if (stack.method_7960()) return false;
      if (requiresEmptyCell
          && (!stack.method_31574(TRContent.CELL) || TRContent.CELL.getFluid(stack) != class_3612.field_15906)) {
        return false;
      }
      final class_1799 probe = stack.method_7972();
      // The probe count is raised to the required count, so count-aware ingredient tests accept a
      // single stack. The real quantity is checked by the planner.
      probe.method_7939(Math.max(requiredCount, probe.method_7947()));
      return ingredient.test(probe);
    }, requiredCount, matchingStacks);
  }

  private static boolean isTechRebornCellEmptyingRecipe(
      @Nullable final IntegratedMachine machine,
      final class_2960 recipeId) {
    return machine == IntegratedMachine.EXTRACTOR
        && TECH_REBORN_CELL_EMPTYING_RECIPE.equals(recipeId);
  }

  private boolean hasMachineInputs(final List<MachineIngredient> ingredients, final class_3222 player) {
    final PlannerState state = new PlannerState();
    // While a job runs, only reserved items count. When idle, stored contents plus the player's
    // main inventory count.
    if (hasActiveJob()) {
      this.reservedContents.forEach((key, count) -> state.add(key.displayStack(), count));
    } else {
      this.contents.forEach((key, count) -> state.add(key.displayStack(), count));
      for (final class_1799 stack : player.method_31548().field_7547) {
        if (!stack.method_7960()) {
          state.add(stack, stack.method_7947());
        }
      }
    }
    for (final MachineIngredient ingredient : ingredients) {
      // consume returns the unmet amount. Ingredients draw from one shared state in order, so two
      // ingredients cannot both claim the same items.
      if (state.consume(ingredient.test(), ingredient.count()) != 0L) {
        return false;
      }
    }
    return true;
  }
}
