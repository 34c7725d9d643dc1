package ru.jalneren.compactstorage.block;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.item.MultiblockLinkCardItem;
import ru.jalneren.compactstorage.machine.IntegratedMachine;

public final class CompactStorageBlockEntity extends class_2586 implements ExtendedScreenHandlerFactory, class_1263 {
    private final Map<StackKey, Long> contents = new LinkedHashMap<>();
    private final Map<StackKey, Long> reservedContents = new LinkedHashMap<>();
    private UUID constructionJob;
    private class_2960 constructionDimension;
    private class_2338 constructionPosition;
    private boolean constructionPaused;
    private int constructionOperations;
    private final Map<StackKey, Long> constructionReady = new LinkedHashMap<>();
    private final ArrayDeque<ConstructionDelivery> constructionDeliveries = new ArrayDeque<>();
    private record ConstructionDelivery(int after, class_1792 item, int count) {}
    private final Map<FluidVariant, Long> pipedFluids = new LinkedHashMap<>();
    private final class_2371<class_1799> upgrades = class_2371.method_10213(10, class_1799.field_8037);
    private final class_2371<class_1799> linkCards = class_2371.method_10213(9, class_1799.field_8037);
    private boolean hasWorkbench;
    private int integratedMachines;
    /**
     * Four upgrade slots per integrated machine, laid out in the order of
     * IntegratedMachine.values().
     */
    private final class_2371<class_1799> machineUpgrades = class_2371.method_10213(IntegratedMachine.values().length * 4, class_1799.field_8037);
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
    private boolean fillReplicatorCellAfterQueue;
    @Nullable
    private FluidVariant fillPipedFluidCellAfterQueue;
    private long ticks;
    private UUID ownerUuid;
    private String ownerName = "";
    private String storageName = "";
    private final LinkedHashMap<UUID, String> allowedPlayers = new LinkedHashMap<>();
    private final ArrayDeque<AccessLogEntry> accessLog = new ArrayDeque<>();
    private final LinkedHashMap<String, PreferredRecipe> recipePreferences = new LinkedHashMap<>();

    /**
     * A null machine marks a workbench crafting step; otherwise the step runs in that integrated
     * machine.
     */
    private record CraftingStep(@Nullable IntegratedMachine machine, class_2960 recipeId, int operations) {
        private CraftingStep(class_2960 recipeId, int operations) {
            this(null, recipeId, operations);
        }

        private boolean crafting() {
            return machine == null;
        }
    }

    public record AccessLogEntry(long time, String category, String actor, String detail, class_1799 item,
                                 long count, List<StoredEntry> materials) {
        public AccessLogEntry {
            // The logged item is normalised: an empty item stays empty with count 0, and any other
            // item is kept with count 1, so the log never holds a real stack size.
            item = item == null ? class_1799.field_8037 : item.method_46651(item.method_7960() ? 0 : 1);
            // A null materials list becomes empty; null, empty or non-positive entries are
            // dropped, at most 32 are kept, and each stack is reduced to count 1 with its amount
            // carried in count.
            materials = materials == null ? List.of() : materials.stream()
                .filter(material -> material != null && !material.stack().method_7960() && material.count() > 0L)
                .limit(32L)
                .map(material -> new StoredEntry(material.stack().method_46651(1), material.count()))
                .toList();
        }
    }

    private record PreferredRecipe(@Nullable IntegratedMachine machine, class_2960 recipeId) {}

    @Override
    public void method_11014(class_2487 nbt) {
        constructionJob = nbt.method_25928("ConstructionJob") ? nbt.method_25926("ConstructionJob") : null;
        constructionPaused = nbt.method_10577("ConstructionPaused");
        constructionOperations = nbt.method_10550("ConstructionOperations");
        constructionDimension = class_2960.method_12829(nbt.method_10558("ConstructionDimension"));
        constructionPosition = nbt.method_10545("ConstructionPosition")
            ? class_2338.method_10092(nbt.method_10537("ConstructionPosition")) : null;
        constructionReady.clear();
        constructionDeliveries.clear();
        class_2499 ready = nbt.method_10554("ConstructionReady", 10);
        for (int index = 0; index < ready.size(); index++) {
            class_2487 entry = ready.method_10602(index);
            class_1799 stack = class_1799.method_7915(entry.method_10562("Stack"));
            // Ready construction items with an empty stack or a non-positive count are not
            // restored.
            if (!stack.method_7960() && entry.method_10537("Count") > 0L) {
                constructionReady.put(new StackKey(stack), entry.method_10537("Count"));
            }
        }
        class_2499 deliveries = nbt.method_10554("ConstructionDeliveries", 10);
        for (int index = 0; index < deliveries.size(); index++) {
            class_2487 entry = deliveries.method_10602(index);
            class_2960 itemId = class_2960.method_12829(entry.method_10558("Item"));
            // Deliveries with an unreadable item id or a non-positive count are dropped.
            if (itemId != null && entry.method_10550("Count") > 0) {
                constructionDeliveries.add(new ConstructionDelivery(entry.method_10550("After"),
                    class_7923.field_41178.method_10223(itemId), entry.method_10550("Count")));
            }
        }
        super.method_11014(nbt);
        // Stored energy is clamped to 0 through 1,000,000.
        energyStorage.amount = Math.max(0L, Math.min(1000000L, nbt.method_10537("Energy")));
        ticks = nbt.method_10537("Ticks");
        ownerUuid = nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null;
        ownerName = nbt.method_10558("OwnerName");
        storageName = nbt.method_10558("StorageName");
        allowedPlayers.clear();
        class_2499 accessList = nbt.method_10554("AllowedPlayers", 10);
        for (int index = 0; index < accessList.size(); index++) {
            class_2487 access = accessList.method_10602(index);
            // Entries without a UUID or with a blank name are skipped; a repeated UUID keeps the
            // last name read.
            if (access.method_25928("Uuid") && !access.method_10558("Name").isBlank()) {
                allowedPlayers.put(access.method_25926("Uuid"), access.method_10558("Name"));
            }
        }
        accessLog.clear();
        class_2499 logList = nbt.method_10554("AccessLog", 10);
        // Only the newest 500 log entries are read back; with 620 saved, reading starts at index
        // 120, so the oldest ones are dropped.
        for (int index = Math.max(0, logList.size() - 500); index < logList.size(); index++) {
            class_2487 entry = logList.method_10602(index);
            if (!entry.method_10573("Item", 10)) continue;
            class_1799 item = class_1799.method_7915(entry.method_10562("Item"));
            String category = entry.method_10558("Category");
            // Entries whose item is empty or whose category is not items, crafting or automation
            // are skipped entirely, materials included.
            if (!item.method_7960() && ("items".equals(category) || "crafting".equals(category)
                || "automation".equals(category))) {
                List<StoredEntry> materials = new ArrayList<>();
                class_2499 materialList = entry.method_10554("Materials", 10);
                // At most the first 32 materials are read, the same cap the AccessLogEntry
                // constructor applies.
                for (int materialIndex = 0; materialIndex < Math.min(32, materialList.size());
                     materialIndex++) {
                    class_2487 materialNbt = materialList.method_10602(materialIndex);
                    class_1799 materialStack = class_1799.method_7915(materialNbt.method_10562("Stack"));
                    long materialCount = materialNbt.method_10537("Count");
                    if (!materialStack.method_7960() && materialCount > 0L) {
                        materials.add(new StoredEntry(materialStack, materialCount));
                    }
                }
                accessLog.addLast(new AccessLogEntry(entry.method_10537("Time"), category,
                    entry.method_10558("Actor"), entry.method_10558("Detail"), item,
                    entry.method_10537("Count"), materials));
            }
        }
        recipePreferences.clear();
        class_2499 preferenceList = nbt.method_10554("RecipePreferences", 10);
        for (int index = 0; index < preferenceList.size(); index++) {
            class_2487 entry = preferenceList.method_10602(index);
            String output = entry.method_10558("Output");
            class_2960 recipe = class_2960.method_12829(entry.method_10558("Recipe"));
            IntegratedMachine machine = entry.method_10545("Machine")
                ? IntegratedMachine.byId(entry.method_10558("Machine")) : null;
            // Blank output keys and unreadable recipe ids are skipped; a later entry for the same
            // output replaces an earlier one.
            if (!output.isBlank() && recipe != null) {
                recipePreferences.put(output, new PreferredRecipe(machine, recipe));
            }
        }
        hasWorkbench = nbt.method_10577("HasWorkbench");
        integratedMachines = nbt.method_10550("IntegratedMachines");
        craftingQueue.clear();
        class_2499 craftingSteps = nbt.method_10554("CraftingQueue", 10);
        for (int index = 0; index < craftingSteps.size(); index++) {
            class_2487 entry = craftingSteps.method_10602(index);
            class_2960 step = class_2960.method_12829(entry.method_10558("Recipe"));
            int operations = Math.max(0, entry.method_10550("Operations"));
            IntegratedMachine machine = entry.method_10545("Machine")
                ? IntegratedMachine.byId(entry.method_10558("Machine")) : null;
            // Steps with an unreadable recipe id or zero or negative operations are dropped. An
            // absent Machine tag means a plain crafting step.
            if (step != null && operations > 0) {
                craftingQueue.add(new CraftingStep(machine, step, operations));
            }
        }
        // Older saves kept one active recipe instead of a queue; it is used only when no queue was
        // saved.
        if (craftingQueue.isEmpty() && nbt.method_10545("ActiveCraftingRecipe")) {
            class_2960 legacyRecipe = class_2960.method_12829(nbt.method_10558("ActiveCraftingRecipe"));
            int legacyOperations = Math.max(0, nbt.method_10550("CraftingRemaining"));
            if (legacyRecipe != null && legacyOperations > 0) {
                craftingQueue.add(new CraftingStep(legacyRecipe, legacyOperations));
            }
        }
        activeCraftingPlayer = nbt.method_25928("ActiveCraftingPlayer")
            ? nbt.method_25926("ActiveCraftingPlayer") : null;
        craftingRemaining = Math.max(0, nbt.method_10550("CraftingRemaining"));
        craftingNeededTicks = Math.max(0, nbt.method_10550("CraftingNeededTicks"));
        // Crafting progress is clamped to 0 through max(19, needed ticks); with 0 needed ticks it
        // may be up to 19, and with 40 it may be up to 40.
        craftingProgress = Math.max(0, Math.min(Math.max(19, craftingNeededTicks),
            nbt.method_10550("CraftingProgress")));
        // A crafting queue without an active player is discarded along with its counters.
        if (activeCraftingPlayer == null) {
            craftingQueue.clear();
            craftingRemaining = 0;
            craftingProgress = 0;
            craftingNeededTicks = 0;
        }
        machineQueue.clear();
        class_2499 machineSteps = nbt.method_10554("MachineQueue", 10);
        for (int index = 0; index < machineSteps.size(); index++) {
            class_2487 entry = machineSteps.method_10602(index);
            class_2960 step = class_2960.method_12829(entry.method_10558("Recipe"));
            int operations = Math.max(0, entry.method_10550("Operations"));
            IntegratedMachine machine = entry.method_10545("Machine")
                ? IntegratedMachine.byId(entry.method_10558("Machine")) : null;
            if (step != null && operations > 0) {
                machineQueue.add(new CraftingStep(machine, step, operations));
            }
        }
        activeMachinePlayer = nbt.method_25928("ActiveMachinePlayer")
            ? nbt.method_25926("ActiveMachinePlayer") : null;
        machineRemaining = Math.max(0, nbt.method_10550("MachineRemaining"));
        machineNeededTicks = Math.max(0, nbt.method_10550("MachineNeededTicks"));
        // Machine progress is clamped to 0 through the needed ticks, with no floor of 19 as
        // crafting has.
        machineProgress = Math.max(0, Math.min(Math.max(0, machineNeededTicks), nbt.method_10550("MachineProgress")));
        fillReplicatorCellAfterQueue = nbt.method_10577("FillReplicatorCellAfterQueue");
        fillPipedFluidCellAfterQueue = nbt.method_10573("FillPipedFluidCellAfterQueue", 10)
            ? FluidVariant.fromNbt(nbt.method_10562("FillPipedFluidCellAfterQueue")) : null;
        // A blank fluid variant is treated as no pending fluid cell fill.
        if (fillPipedFluidCellAfterQueue != null && fillPipedFluidCellAfterQueue.isBlank()) fillPipedFluidCellAfterQueue = null;
        // Same for the machine queue, which also drops any pending replicator or fluid cell fill.
        if (activeMachinePlayer == null) {
            machineQueue.clear();
            machineNeededTicks = 0;
            machineProgress = 0;
            machineRemaining = 0;
            fillReplicatorCellAfterQueue = false;
            fillPipedFluidCellAfterQueue = null;
        }
        // Upgrades are read from the top-level compound, while link cards and machine upgrades
        // come from their own nested compounds.
        class_1262.method_5429(nbt, upgrades);
        if (nbt.method_10573("LinkCards", 10)) class_1262.method_5429(nbt.method_10562("LinkCards"), linkCards);
        // Move link cards saved in upgrade slots by older versions into free link card slots
        for (int slot = 0; slot < upgrades.size(); slot++) {
            class_1799 legacyCard = upgrades.get(slot);
            if (!(legacyCard.method_7909() instanceof MultiblockLinkCardItem)) continue;
            // Picks the first empty link card slot. A card that has no free slot, or that
            // canInstallLinkCard rejects, stays in its upgrade slot.
            int free = -1;
            for (int linkSlot = 0; linkSlot < linkCards.size(); linkSlot++) if (linkCards.get(linkSlot).method_7960()) { free = linkSlot; break; }
            if (free >= 0 && canInstallLinkCard(legacyCard, free)) {
                linkCards.set(free, legacyCard);
                upgrades.set(slot, class_1799.field_8037);
            }
        }
        if (nbt.method_10573("MachineUpgrades", 10)) class_1262.method_5429(nbt.method_10562("MachineUpgrades"), machineUpgrades);
        class_2371<class_1799> legacyWorkbenchItems = class_2371.method_10213(9, class_1799.field_8037);
        if (nbt.method_10573("WorkbenchInventory", 10)) {
            class_1262.method_5429(nbt.method_10562("WorkbenchInventory"), legacyWorkbenchItems);
        }
        contents.clear();
        class_2499 list = nbt.method_10554("Contents", 10);
        for (int index = 0; index < list.size(); index++) {
            class_2487 entry = list.method_10602(index);
            class_1799 stack = class_1799.method_7915(entry.method_10562("Stack"));
            long count = entry.method_10537("Count");
            if (!stack.method_7960() && count > 0L) {
                mergeLoadedContent(stack, count);
            }
        }
        // Items saved in the old nine-slot workbench inventory are folded into contents after the
        // regular entries.
        for (class_1799 stack : legacyWorkbenchItems) if (!stack.method_7960()) mergeLoadedContent(stack, stack.method_7947());
        reservedContents.clear();
        class_2499 reserved = nbt.method_10554("ReservedContents", 10);
        for (int index = 0; index < reserved.size(); index++) {
            class_2487 entry = reserved.method_10602(index);
            class_1799 stack = class_1799.method_7915(entry.method_10562("Stack"));
            long count = entry.method_10537("Count");
            if (!stack.method_7960() && count > 0L) addReserved(stack, count);
        }
        pipedFluids.clear();
        class_2499 fluidList = nbt.method_10554("PipedFluids", 10);
        for (int index = 0; index < fluidList.size(); index++) {
            class_2487 entry = fluidList.method_10602(index);
            FluidVariant variant = FluidVariant.fromNbt(entry.method_10562("Variant"));
            long amount = entry.method_10537("Amount");
            if (!variant.isBlank() && amount > 0L) pipedFluids.merge(variant, amount, Long::sum);
        }
        // Runs last, after contents and reservations are loaded. When neither queue has work,
        // nothing still needs the reserved items, so they go back into storage.
        if (craftingQueue.isEmpty() && machineQueue.isEmpty()) returnReservedToStorage();
    }

    private void mergeLoadedContent(class_1799 stack, long count) {
        // Loaded stacks are merged under an equivalent existing key, so two saved entries for the
        // same item add up rather than both being kept.
        StackKey key = findEquivalentStorageKey(stack);
        contents.merge(key, count, (left, right) -> {
            long sum = left + right;
            // Counts saturate instead of wrapping: Long.MAX_VALUE plus 5 would go negative, so it
            // is pinned at Long.MAX_VALUE.
            return sum < 0L ? Long.MAX_VALUE : sum;
        });
    }

    @Override
    public void method_11012() {
        // The interdimensional chunk ticket is released before the rest of removal runs.
        removeInterdimensionalChunkTicket();
        super.method_11012();
    }
    @Override
    public int method_5439() {
        // Inventory slots 0 to 9 map to upgrades and 10 to 18 map to link cards.
        return upgrades.size() + linkCards.size();
    }

    @Override
    public boolean method_5442() {
        for (class_1799 stack : upgrades) {
            if (!stack.method_7960()) return false;
        }
        for (class_1799 stack : linkCards) {
            if (!stack.method_7960()) return false;
        }
        return true;
    }

    @Override
    public class_1799 method_5438(int slot) {
        return slot < upgrades.size() ? upgrades.get(slot) : linkCards.get(slot - upgrades.size());
    }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        class_2371<class_1799> inventory = slot < upgrades.size() ? upgrades : linkCards;
        int inventorySlot = slot < upgrades.size() ? slot : slot - upgrades.size();
        class_1799 result = class_1262.method_5430(inventory, inventorySlot, amount);
        // The entity is marked dirty only when something was actually taken out.
        if (!result.method_7960()) method_5431();
        return result;
    }

    @Override
    public class_1799 method_5441(int slot) {
        class_2371<class_1799> inventory = slot < upgrades.size() ? upgrades : linkCards;
        int inventorySlot = slot < upgrades.size() ? slot : slot - upgrades.size();
        class_1799 result = class_1262.method_5428(inventory, inventorySlot);
        if (!result.method_7960()) method_5431();
        return result;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        // An empty stack is always accepted, which clears the slot. A non-empty stack that fails
        // the validity check is silently ignored.
        if (!stack.method_7960() && !method_5437(slot, stack)) return;
        if (slot < upgrades.size()) upgrades.set(slot, stack);
        else linkCards.set(slot - upgrades.size(), stack);
        // The same stack object is stored, so trimming it here leaves the slot holding exactly one
        // item.
        if (stack.method_7947() > 1) stack.method_7939(1);
        method_5431();
    }

    @Override
    public boolean method_5437(int slot, class_1799 stack) {
        if (slot < 0 || slot >= method_5439()) return false;
        // Upgrade slots take only regular storage modules; workbench accelerators and remote
        // control modules must also pass their own per-slot checks.
        if (slot < upgrades.size()) return CompactStorageMod.isRegularStorageModule(stack)
            && (!CompactStorageMod.isWorkbenchAccelerator(stack) || canInstallWorkbenchAccelerator(slot))
            && (!CompactStorageMod.isRemoteControlModule(stack) || canInstallRemoteControlModule(slot));
        // Link card slots accept only bound link cards that canInstallLinkCard allows in that
        // slot.
        return stack.method_7909() instanceof MultiblockLinkCardItem && MultiblockLinkCardItem.isBound(stack)
            && canInstallLinkCard(stack, slot - upgrades.size());
    }

    @Override
    public boolean method_5443(class_1657 player) {
        return class_1263.method_49105(this, player);
    }

    @Override
    public void method_5448() {
        upgrades.clear();
        linkCards.clear();
        method_5431();
    }
}
