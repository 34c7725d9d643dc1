package ru.jalneren.compactstorage.block;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_6862;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.item.MultiblockLinkCardItem;
import ru.jalneren.compactstorage.machine.IntegratedMachine;
import ru.jalneren.compactstorage.screen.CompactStorageScreenHandler;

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

    /**
     * A construction item waiting to be delivered, with the same values that method_11007 writes
     * under "After", "Item" and "Count".
     */
    private record ConstructionDelivery(int after, class_1792 item, int count) {}

    private final Map<FluidVariant, Long> pipedFluids = new LinkedHashMap<>();
    /**
     * Ten upgrade slots. machineUpgrades below has four slots for each IntegratedMachine value.
     */
    private final class_2371<class_1799> upgrades = class_2371.method_10213(10, class_1799.field_8037);
    private final class_2371<class_1799> linkCards = class_2371.method_10213(9, class_1799.field_8037);
    private boolean hasWorkbench;
    private int integratedMachines;
    private final class_2371<class_1799> machineUpgrades = class_2371
            .method_10213(IntegratedMachine.values().length * 4, class_1799.field_8037);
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
    private boolean contentsSyncPending;

    /**
     * A queued operation. A null machine marks a crafting step, which is what the two-argument
     * constructor creates.
     */
    private record CraftingStep(IntegratedMachine machine, class_2960 recipeId, int operations) {
        private CraftingStep(class_2960 recipeId, int operations) {
            this(null, recipeId, operations);
        }

        private boolean crafting() {
            return machine == null;
        }
    }

    /**
     * Pipe-facing fluid input. It accepts inserts only while powered, never allows extraction, and
     * rolls pipedFluids back through snapshots when a transaction aborts.
     */
    private final class ExternalFluidStorage extends SnapshotParticipant<Map<FluidVariant, Long>>
            implements Storage<FluidVariant> {
        @Override
        public long insert(FluidVariant resource, long maxAmount, TransactionContext transaction) {
            if (resource.isBlank() || maxAmount <= 0 || !isPowered())
                return 0;
            long stored = pipedFluids.getOrDefault(resource, 0L);
            // Each fluid variant holds at most 810000 droplets (10 buckets).
            long accepted = Math.min(maxAmount, Math.max(0, 810_000 - stored));
            if (accepted <= 0)
                return 0;
            // The snapshot must be taken before the merge below, so that an aborted transaction
            // restores the amounts held before this insert.
            updateSnapshots(transaction);
            pipedFluids.merge(resource, accepted, Long::sum);
            // Logging waits for the outermost commit, so nested or aborted transactions never
            // write log entries. The count is in whole buckets with a floor of one: 40500 droplets
            // logs 1, and 243000 logs 3.
            transaction.addOuterCloseCallback(result -> {
                if (result.wasCommitted()) {
                    class_1799 fluidIcon = new class_1799(resource.getFluid().method_15774());
                    if (!fluidIcon.method_7960())
                        logAutomation("Жидкость из трубы", fluidIcon, Math.max(1, accepted / 81_000));
                }
            });
            return accepted;
        }

        @Override
        public boolean supportsExtraction() {
            return false;
        }

        @Override
        public long extract(FluidVariant resource, long maxAmount, TransactionContext transaction) {
            return 0;
        }

        @Override
        public Iterator<StorageView<FluidVariant>> iterator() {
            // Pipes see a single blank view reporting a capacity of 810000. This shows room for
            // input but nothing to drain.
            return Collections.<StorageView<FluidVariant>>singletonList(new StorageView<>() {
                @Override
                public long extract(FluidVariant resource, long maxAmount, TransactionContext transaction) {
                    return 0;
                }

                @Override
                public boolean isResourceBlank() {
                    return true;
                }

                @Override
                public FluidVariant getResource() {
                    return FluidVariant.blank();
                }

                @Override
                public long getAmount() {
                    return 0;
                }

                @Override
                public long getCapacity() {
                    return 810_000;
                }
            }).iterator();
        }

        @Override
        protected Map<FluidVariant, Long> createSnapshot() {
            return new LinkedHashMap<>(pipedFluids);
        }

        @Override
        protected void readSnapshot(Map<FluidVariant, Long> snapshot) {
            pipedFluids.clear();
            pipedFluids.putAll(snapshot);
        }

        @Override
        protected void onFinalCommit() {
            markContentsChanged();
        }
    }

    /**
     * Adds up to requested items and returns how many were taken. A new kind is refused once the
     * type limit is reached, but an existing kind is never refused for that reason.
     */
    private long insertProducedItem(class_1799 stack, long requested) {
        if (stack.method_7960() || requested <= 0)
            return 0;
        StackKey key = findEquivalentStorageKey(stack);
        Long existing = contents.get(key);
        if (existing == null && contents.size() >= getMaxTypes())
            return 0;
        // Clamps so the stored count cannot overflow. With Long.MAX_VALUE - 10 already stored, a
        // request of 50 accepts only 10.
        long accepted = Math.min(requested, Long.MAX_VALUE - (existing == null ? 0 : existing));
        if (accepted <= 0)
            return 0;
        contents.put(key, (existing == null ? 0 : existing) + accepted);
        markContentsChanged();
        return accepted;
    }

    private void markContentsChanged() {
        // Flags the contents for sync and also marks the entity changed for saving.
        this.contentsSyncPending = true;
        this.method_5431();
    }

    /**
     * Merges interchangeable materials under one key. A stack already stored exactly, or one with
     * NBT, keeps its own key. Otherwise the first stored key without NBT that shares a material
     * tag absorbs it. Because contents is insertion-ordered, the earliest stored variant wins.
     */
    private StackKey findEquivalentStorageKey(class_1799 stack) {
        StackKey exact = new StackKey(stack);
        if (contents.containsKey(exact) || stack.method_7985())
            return exact;
        // An item with no qualifying material tag always keeps its exact key.
        var materialTags = class_7923.field_41178.method_47983(stack.method_7909()).method_40228()
                .filter(CompactStorageBlockEntity::isMaterialEquivalenceTag).toList();
        if (materialTags.isEmpty())
            return exact;
        for (StackKey existing : contents.keySet()) {
            class_1799 display = existing.displayStack();
            if (display.method_7985())
                continue;
            for (var tag : materialTags) {
                if (display.method_31573(tag))
                    return existing;
            }
        }
        return exact;
    }

    /**
     * Only tags in the "c" namespace qualify. "c:ingots/copper" passes by its family before the
     * slash, "c:copper_ingots" passes by its suffix, and "c:tools/pickaxes" fails.
     */
    private static boolean isMaterialEquivalenceTag(class_6862<class_1792> tag) {
        class_2960 id = tag.comp_327();
        if (!"c".equals(id.method_12836()))
            return false;
        String path = id.method_12832();
        if (path.indexOf('/') >= 0) {
            String family = path.substring(0, path.indexOf('/'));
            return Set.of("ingots", "nuggets", "plates", "dusts", "gems", "ores", "raw_materials", "storage_blocks")
                    .contains(family);
        }
        return path.endsWith("_ingots") || path.endsWith("_nuggets") || path.endsWith("_plates")
                || path.endsWith("_dusts") || path.endsWith("_small_dusts") || path.endsWith("_gems")
                || path.endsWith("_ores") || path.endsWith("_blocks");
    }

    /**
     * Returns null when nothing matches or when the request is ambiguous.
     */
    @Nullable
    private StackKey findExtractionKey(class_1799 requestedStack) {
        if (requestedStack.method_7960())
            return null;
        StackKey key = new StackKey(requestedStack);
        Long stored = contents.get(key);
        // An attraction ring whose only tag is "Attraction Mode" = false matches a stored ring without NBT.
        if ((stored == null || stored <= 0) && class_7923.field_41178.method_10221(requestedStack.method_7909())
                .toString().equals("gobber2:gobber2_ring_attraction")
                && requestedStack.method_7969() != null && requestedStack.method_7969().method_10541().size() == 1
                && requestedStack.method_7969().method_10545("Attraction Mode")
                && !requestedStack.method_7969().method_10577("Attraction Mode")) {
            class_1799 uninitialized = requestedStack.method_7972();
            uninitialized.method_7980(null);
            StackKey uninitializedKey = new StackKey(uninitialized);
            Long uninitializedStored = contents.get(uninitializedKey);
            if (uninitializedStored != null && uninitializedStored > 0) {
                key = uninitializedKey;
                stored = uninitializedStored;
            }
        }
        // Fallback when there is no exact match: take the single stored entry of the same item
        // with any NBT. If two such entries exist, return null instead of choosing one.
        if (stored == null || stored <= 0) {
            StackKey onlyMatchingItem = null;
            for (Map.Entry<StackKey, Long> entry : contents.entrySet()) {
                if (entry.getValue() > 0 && entry.getKey().displayStack().method_31574(requestedStack.method_7909())) {
                    if (onlyMatchingItem != null)
                        return null;
                    onlyMatchingItem = entry.getKey();
                }
            }
            if (onlyMatchingItem != null) {
                key = onlyMatchingItem;
                stored = contents.get(key);
            }
        }
        return stored != null && stored > 0 ? key : null;
    }

    /**
     * Builds the stack that extract would hand out without changing contents. The result is capped
     * by the stored count, the requested count and the stack's max size. With 500 stored, a
     * request of 100 and a max of 64, it gives 64 when powered and 1 when unpowered.
     */
    public class_1799 previewExtract(class_1799 requestedStack, long requested) {
        if (requested <= 0)
            return class_1799.field_8037;
        StackKey key = findExtractionKey(requestedStack);
        if (key == null)
            return class_1799.field_8037;
        long stored = contents.getOrDefault(key, 0L);
        long energyLimited = isPowered() ? requested : 1L;
        int amount = (int) Math.min(Math.min(stored, energyLimited), requestedStack.method_7914());
        return amount <= 0 ? class_1799.field_8037 : key.displayStack().method_46651(amount);
    }

    /**
     * Runs the same key lookup as previewExtract, so the removed amount matches the returned
     * preview.
     */
    public class_1799 extract(class_1799 requestedStack, long requested) {
        class_1799 preview = previewExtract(requestedStack, requested);
        if (preview.method_7960())
            return class_1799.field_8037;
        StackKey key = findExtractionKey(requestedStack);
        if (key == null)
            return class_1799.field_8037;
        long stored = contents.getOrDefault(key, 0L);
        int amount = preview.method_7947();
        // An emptied entry is removed, not left at zero, so it stops counting toward the type
        // limit.
        if (stored == amount)
            contents.remove(key);
        else
            contents.put(key, stored - amount);
        markContentsChanged();
        return preview;
    }

    /**
     * A link module cannot be removed while any queued step still uses its machine. Any other
     * module can be removed only if the stored types still fit afterwards. With a limit of 64, a
     * module worth 16 and 50 types stored, 50 > 48, so removal is refused.
     */
    public boolean canRemoveUpgrade(class_1799 module) {
        IntegratedMachine linked = MultiblockLinkCardItem.getMachine(module);
        if (linked != null && (craftingQueue.stream().anyMatch(step -> step.machine() == linked)
                || machineQueue.stream().anyMatch(step -> step.machine() == linked)))
            return false;
        return getTypeCount() <= getMaxTypes() - CompactStorageMod.getExpansionTypes(module);
    }

    @Override
    public class_2561 method_5476() {
        return class_2561.method_43471("block.ozzz_digital_storage.compact_storage");
    }

    @Nullable
    @Override
    public class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 player) {
        return new CompactStorageScreenHandler(syncId, playerInventory, this);
    }

    @Override
    public void writeScreenOpeningData(class_3222 player, class_2540 buf) {
        buf.method_10807(this.field_11867);
        buf.method_52964(hasWorkbench);
        buf.method_10804(getMachineMask());
    }

    @Override
    protected void method_11007(class_2487 nbt) {
        super.method_11007(nbt);
        // Construction state is written only while a job exists. Its position is packed into one
        // long.
        if (constructionJob != null) {
            nbt.method_25927("ConstructionJob", constructionJob);
            nbt.method_10556("ConstructionPaused", constructionPaused);
            nbt.method_10569("ConstructionOperations", constructionOperations);
            if (constructionDimension != null)
                nbt.method_10582("ConstructionDimension", constructionDimension.toString());
            if (constructionPosition != null)
                nbt.method_10544("ConstructionPosition", constructionPosition.method_10063());
            class_2499 ready = new class_2499();
            constructionReady.forEach((key, count) -> {
                class_2487 entry = new class_2487();
                entry.method_10566("Stack", key.displayStack().method_7953(new class_2487()));
                entry.method_10544("Count", count);
                ready.add(entry);
            });
            nbt.method_10566("ConstructionReady", ready);
            class_2499 deliveries = new class_2499();
            for (ConstructionDelivery delivery : constructionDeliveries) {
                class_2487 entry = new class_2487();
                entry.method_10569("After", delivery.after);
                entry.method_10582("Item", class_7923.field_41178.method_10221(delivery.item).toString());
                entry.method_10569("Count", delivery.count);
                deliveries.add(entry);
            }
            nbt.method_10566("ConstructionDeliveries", deliveries);
        }
        // energyStorage is not declared among the fields shown here.
        nbt.method_10544("Energy", energyStorage.amount);
        nbt.method_10544("Ticks", ticks);
        if (ownerUuid != null)
            nbt.method_25927("Owner", ownerUuid);
        if (!ownerName.isBlank())
            nbt.method_10582("OwnerName", ownerName);
        if (!storageName.isBlank())
            nbt.method_10582("StorageName", storageName);
        class_2499 accessList = new class_2499();
        allowedPlayers.forEach((uuid, name) -> {
            class_2487 access = new class_2487();
            access.method_25927("Uuid", uuid);
            access.method_10582("Name", name);
            accessList.add(access);
        });
        nbt.method_10566("AllowedPlayers", accessList);
        class_2499 logList = new class_2499();
        accessLog.forEach(log -> {
            class_2487 entry = new class_2487();
            entry.method_10544("Time", log.time());
            entry.method_10582("Category", log.category());
            entry.method_10582("Actor", log.actor());
            entry.method_10582("Detail", log.detail());
            entry.method_10566("Item", log.item().method_7953(new class_2487()));
            entry.method_10544("Count", log.count());
            class_2499 materials = new class_2499();
            for (StoredEntry material : log.materials()) {
                class_2487 materialNbt = new class_2487();
                materialNbt.method_10566("Stack", material.stack().method_7953(new class_2487()));
                materialNbt.method_10544("Count", material.count());
                materials.add(materialNbt);
            }
            entry.method_10566("Materials", materials);
            logList.add(entry);
        });
        nbt.method_10566("AccessLog", logList);
        class_2499 preferenceList = new class_2499();
        recipePreferences.forEach((output, preference) -> {
            class_2487 entry = new class_2487();
            entry.method_10582("Output", output.toString());
            entry.method_10582("Recipe", preference.recipeId().toString());
            // A missing "Machine" key is how a preference without a machine is saved.
            if (preference.machine() != null)
                entry.method_10582("Machine", preference.machine().id());
            preferenceList.add(entry);
        });
        nbt.method_10566("RecipePreferences", preferenceList);
        nbt.method_10556("HasWorkbench", hasWorkbench);
        nbt.method_10569("IntegratedMachines", integratedMachines);
        if (activeCraftingPlayer != null)
            nbt.method_25927("ActiveCraftingPlayer", activeCraftingPlayer);
        nbt.method_10569("CraftingRemaining", craftingRemaining);
        nbt.method_10569("CraftingProgress", craftingProgress);
        nbt.method_10569("CraftingNeededTicks", craftingNeededTicks);
        class_2499 craftingSteps = new class_2499();
        for (CraftingStep step : craftingQueue) {
            class_2487 entry = new class_2487();
            entry.method_10582("Recipe", step.recipeId().toString());
            entry.method_10569("Operations", step.operations());
            // As in the preference list, a step saved without "Machine" is a crafting step
            // (machine == null).
            if (step.machine() != null)
                entry.method_10582("Machine", step.machine().id());
            craftingSteps.add(entry);
        }
        nbt.method_10566("CraftingQueue", craftingSteps);
        if (activeMachinePlayer != null)
            nbt.method_25927("ActiveMachinePlayer", activeMachinePlayer);
        nbt.method_10569("MachineRemaining", machineRemaining);
        nbt.method_10569("MachineProgress", machineProgress);
        nbt.method_10569("MachineNeededTicks", machineNeededTicks);
        nbt.method_10556("FillReplicatorCellAfterQueue", fillReplicatorCellAfterQueue);
        // A null or blank fluid writes no key at all.
        if (fillPipedFluidCellAfterQueue != null && !fillPipedFluidCellAfterQueue.isBlank())
            nbt.method_10566("FillPipedFluidCellAfterQueue", fillPipedFluidCellAfterQueue.toNbt());
        class_2499 machineSteps = new class_2499();
        for (CraftingStep step : machineQueue) {
            class_2487 entry = new class_2487();
            entry.method_10582("Recipe", step.recipeId().toString());
            entry.method_10569("Operations", step.operations());
            if (step.machine() != null)
                entry.method_10582("Machine", step.machine().id());
            machineSteps.add(entry);
        }
        nbt.method_10566("MachineQueue", machineSteps);
        // Upgrades go at the top level, but link cards and machine upgrades each get their own
        // compound. The same helper writes the same list key every time, so sharing one compound
        // would overwrite entries.
        class_1262.method_5426(nbt, upgrades);
        class_2487 linkCardNbt = new class_2487();
        class_1262.method_5426(linkCardNbt, linkCards);
        nbt.method_10566("LinkCards", linkCardNbt);
        class_2487 machineUpgradeNbt = new class_2487();
        class_1262.method_5426(machineUpgradeNbt, machineUpgrades);
        nbt.method_10566("MachineUpgrades", machineUpgradeNbt);
        class_2499 list = new class_2499();
        // Contents keep insertion order in the save, which preserves the first-stored precedence
        // used by findEquivalentStorageKey.
        contents.forEach((key, count) -> {
            class_2487 entry = new class_2487();
            entry.method_10566("Stack", key.displayStack().method_7953(new class_2487()));
            entry.method_10544("Count", count);
            list.add(entry);
        });
        nbt.method_10566("Contents", list);
        class_2499 reserved = new class_2499();
        reservedContents.forEach((key, count) -> {
            class_2487 entry = new class_2487();
            entry.method_10566("Stack", key.displayStack().method_7953(new class_2487()));
            entry.method_10544("Count", count);
            reserved.add(entry);
        });
        nbt.method_10566("ReservedContents", reserved);
        class_2499 fluidList = new class_2499();
        pipedFluids.forEach((variant, amount) -> {
            // Blank variants and empty amounts are skipped, so the saved list holds only real
            // fluid.
            if (variant.isBlank() || amount <= 0)
                return;
            class_2487 entry = new class_2487();
            entry.method_10566("Variant", variant.toNbt());
            entry.method_10544("Amount", amount);
            fluidList.add(entry);
        });
        nbt.method_10566("PipedFluids", fluidList);
    }
}
