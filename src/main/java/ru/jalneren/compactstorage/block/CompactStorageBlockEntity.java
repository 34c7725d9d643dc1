package ru.jalneren.compactstorage.block;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.class_1263;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2382;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_3913;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.machine.IntegratedMachine;
import ru.jalneren.compactstorage.project.ConstructionLedger;

import team.reborn.energy.api.base.SimpleEnergyStorage;

public final class CompactStorageBlockEntity extends class_2586 implements ExtendedScreenHandlerFactory, class_1263 {

    private record CraftingStep(IntegratedMachine machine, class_2960 recipeId, int operations) {
        /**
         * Leaves machine null, which makes the step a workbench step.
         */
        private CraftingStep(class_2960 recipeId, int operations) {
            this(null, recipeId, operations);
        }

        // A step without a machine is done at the workbench.
        private boolean crafting() {
            return machine == null;
        }
    }

    private record ReachabilityCacheKey(int recipeManagerIdentity, int productionKeysHash, Set<StackKey> resourceTypes) {}

    private record PreferredRecipe(@Nullable IntegratedMachine machine, class_2960 recipeId) {
        @Nullable
        public IntegratedMachine machine() {
            return machine;
        }
    }

    public static final class PreparedCraftingStart {
        private final DetailedCraftingPlan plan;
        private final PlanningGuard guard;
        @Nullable
        private final IntegratedMachine machine;

        private PreparedCraftingStart(DetailedCraftingPlan plan, PlanningGuard guard,
                @Nullable IntegratedMachine machine) {
            this.plan = plan;
            this.guard = guard;
            this.machine = machine;
        }
    }

    private record PlanningGuard(Map<String, PreferredRecipe> preferences, int integratedMachines, boolean hasWorkbench) {}

    public record AccessLogEntry(long time, String category, String actor, String detail, class_1799 item, long count,
            List<StoredEntry> materials) {
        // Stores single-item copies and at most 32 non-empty materials.
        public AccessLogEntry {
            // Empty stacks are copied with count 0 and all others with count 1, so the amount is
            // carried only by count.
            item = item == null ? class_1799.field_8037 : item.method_46651(item.method_7960() ? 0 : 1);
            materials = materials == null ? List.of()
                    : materials.stream()
                    .filter(entry -> entry != null && !entry.stack().method_7960() && entry.count() > 0L).limit(32L)
                    .map(entry -> new StoredEntry(entry.stack().method_46651(1), entry.count())).toList();
        }
    }

    public static final long ENERGY_CAPACITY = 1_000_000L;
    public static final long BASE_ENERGY_PER_SECOND = 60L;
    public static final long REMOTE_ENERGY_PER_SECOND = 180L;
    public static final long INTERDIMENSIONAL_REMOTE_ENERGY_PER_SECOND = 600L;
    public static final long SOLAR_TIER_1_DAY = 60L;
    public static final long SOLAR_TIER_1_NIGHT = 10L;
    public static final long SOLAR_TIER_2_DAY = 300L;
    public static final long SOLAR_TIER_2_NIGHT = 30L;
    public static final long WORKBENCH_ENERGY_PER_SECOND = 50L;
    public static final long WORKBENCH_ACCELERATOR_1_ENERGY_PER_SECOND = 100L;
    public static final long WORKBENCH_ACCELERATOR_2_ENERGY_PER_SECOND = 200L;
    public static final int REMOTE_RANGE = 100;
    public static final int BASE_TYPES = 64;
    public static final int UPGRADE_SLOTS = 10;
    public static final int LINK_CARD_SLOTS = 9;
    public static final int PROPERTY_COUNT = 27;
    /**
     * This equals 10 buckets at 81_000 droplets per bucket.
     */
    public static final long PIPED_FLUID_CAPACITY = 810_000L;
    private static final class_3230<class_2338> INTERDIMENSIONAL_STORAGE_TICKET =
            class_3230.method_14291("ozzz_digital_storage_interdimensional", class_2382::method_10265);
    private static final int PLANNING_WORK_LIMIT = 20_000;
    private static final int CONSTRUCTION_PLANNING_WORK_LIMIT = 120_000;
    private static final int MAX_RECIPE_CANDIDATES = 4;
    private static final long MAX_PLANNING_NANOS = 750_000_000L;
    private static final long MAX_CONSTRUCTION_PLANNING_NANOS = 10_000_000_000L;
    private static final AtomicInteger PLANNER_THREAD_NUMBER = new AtomicInteger();
    private static final ExecutorService PLANNING_EXECUTOR =
            Executors.newFixedThreadPool(2, runnable -> {
                Thread thread = new Thread(runnable, "Ozzz-Digital-Storage-Planner-"
                        + PLANNER_THREAD_NUMBER.incrementAndGet());
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            });
    private static final Semaphore PLANNING_SLOTS = new Semaphore(32);

    // Runs the calculation on the planner pool, or returns busyFallback at once when no slot is free.
    private static <T> CompletableFuture<T> submitPlanning(Supplier<T> calculation, T busyFallback) {
        if (!PLANNING_SLOTS.tryAcquire()) {
            return CompletableFuture.completedFuture(busyFallback);
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                return calculation.get();
            } finally {
                PLANNING_SLOTS.release();
            }
        }, PLANNING_EXECUTOR);
    }

    /**
     * Keys are held weakly, so an entry goes away once its key is no longer referenced. The
     * synchronized wrapper covers single calls only, and iterating needs a manual lock on the map.
     */
    private static final Map<Object, Map<String, CachedMachineDefinition>> MACHINE_DEFINITION_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    public static final class_2960 SOURCE_RECIPE_PREFERENCE = CompactStorageMod.id("source_resource");
    private static final class_2960 TECH_REBORN_CELL_EMPTYING_RECIPE = new class_2960("techreborn", "extractor/cell");

    private final Map<StackKey, Long> contents = new LinkedHashMap<>();
    // Materials taken out of contents for the current construction job.
    private final Map<StackKey, Long> reservedContents = new LinkedHashMap<>();
    private UUID constructionJob;
    private class_2960 constructionDimension;
    private class_2338 constructionPosition;
    private boolean constructionPaused;

    private int constructionOperations;
    // Finished items waiting to be taken by the project designer.
        private final Map<StackKey, Long> constructionReady = new LinkedHashMap<>();
    private final ArrayDeque<ConstructionDelivery> constructionDeliveries = new ArrayDeque<>();
    private record ConstructionDelivery(int after, class_1792 item, int count) {}
    public record ConstructionPreparation(
            PreparedCraftingStart prepared,
            List<StoredEntry> materials,
            List<StoredEntry> missing,
            List<class_1792> unavailableTargets,
            List<ConstructionDelivery> deliveries,
            String error) {}

    public boolean constructionBusy() {
        // Construction counts as busy while any crafting job is active, even one that is not a
        // construction.
        return hasActiveJob() || constructionJob != null;
    }

    public boolean ownsConstruction(UUID id) {
        return id != null && id.equals(constructionJob);
    }

    public boolean constructionFinished(UUID id) {
        return ownsConstruction(id) && craftingQueue.isEmpty() && constructionDeliveries.isEmpty();
    }

    public void pauseConstruction(UUID id, boolean paused) {
        if (ownsConstruction(id)) {
            constructionPaused = paused;
            method_5431();
        }
    }

    public void cancelConstruction(UUID id) {
        if (ownsConstruction(id)) {
            abortConstruction();
            clearCraftingJob();
        }
    }

    public void detachConstruction() {
        if (constructionJob != null) {
            cancelConstruction(constructionJob);
        }
    }

    public String constructionStatus(UUID id) {
        // An empty string is returned for any id this storage does not own.
        if (!ownsConstruction(id)) {
            return "";
        }
        // Uses a default status text whenever no pause reason is set.
        return craftingPauseReason.getString().isEmpty()
                ? "Изготовление блоков на складе"
                : craftingPauseReason.getString();
    }

    // Returns ready items to storage and drops the pending deliveries.
    private void abortConstruction() {
        constructionReady.forEach((k, c) -> mergeLoadedContent(k.displayStack(), c));
        constructionReady.clear();
        constructionDeliveries.clear();
        constructionJob = null;
        constructionPaused = false;
        markContentsChanged();
    }

    /**
     * Returns null until the job is finished. Counts for different keys of the same item are added
     * together, and Math.toIntExact throws if a count exceeds the int range.
     */
    public Map<class_1792, Integer> takeConstruction(UUID id) {
        if (!constructionFinished(id)) return null;
        Map<class_1792, Integer> result = new LinkedHashMap<>();
        constructionReady.forEach((key, count) -> result.merge(key.displayStack().method_7909(), Math.toIntExact(count), Integer::sum));
        constructionReady.clear();
        constructionJob = null;
        method_5431();
        return result;
    }

    // Plans on the planner pool; commitConstruction re-checks the result on the server thread.
    public CompletableFuture<ConstructionPreparation> prepareConstructionAsync(class_3222 player, Map<class_1792, Integer> needs) {
        // A null result means the storage is already busy and no planning was started.
        if (constructionBusy()) {
            return CompletableFuture.completedFuture(null);
        }
        PlanningGuard guard = createPlanningGuard();
        RecursiveCraftingPlanner planner = new RecursiveCraftingPlanner(player, false);
        // The needs are copied before being handed to the planner thread.
        Map<class_1792, Integer> requested = new LinkedHashMap<>(needs);
        // A null result also means all planning slots were taken.
        return submitPlanning(() -> planner.planConstruction(requested, guard), null);
    }

    public boolean commitConstruction(class_3222 player, UUID id, ProjectDesignerBlockEntity designer, ConstructionPreparation prep) {
        // The plan is rejected if the preferences, machine count or workbench have changed since
        // planning, or if a reserve from an earlier job is still held.
        if (prep == null || prep.prepared == null || constructionBusy() || !reservedContents.isEmpty()
                || !canAccess(player) || !isPowered() || !createPlanningGuard().equals(prep.prepared.guard)) {
            return false;
        }
    // Every material is checked before any is moved, so a shortfall returns false with contents
    // unchanged.
    for (StoredEntry material : prep.materials) {
        long current = contents.getOrDefault(new StackKey(material.stack()), 0L);
        if (current < material.count()) return false;
    }
    // Move the materials from contents into the construction reserve.
    for (StoredEntry material : prep.materials) {
        StackKey key = new StackKey(material.stack());
        long current = contents.get(key);
        long remaining = current - material.count();
        // A key whose count reaches zero is removed, so contents holds only positive counts.
        if (remaining == 0L) contents.remove(key); else contents.put(key, remaining);
        reservedContents.merge(key, material.count(), Long::sum);
    }
        constructionJob = id;
        constructionPaused = false;
            constructionOperations = 0;
            constructionDimension = designer.method_10997().method_27983().method_29177();
            constructionPosition = designer.method_11016();
            constructionDeliveries.addAll(prep.deliveries);
            craftingQueue.addAll(prep.prepared.plan.steps());
            activeCraftingPlayer = player.method_5667();
            craftingRemaining = craftingQueue.stream().mapToInt(CraftingStep::operations).sum();
            craftingProgress = 0;
            resetCraftingPauseNotification();
            // Deliveries whose threshold is already reached are handed out before any step runs.
            deliverConstruction();
            for (ConstructionDelivery entry : prep.deliveries) {
                logCraftStart(player, new class_1799(entry.item), entry.count, prep.materials);
            }
            // A plan with no crafting steps leaves no crafting job running. The construction
            // itself stays owned until its items are taken.
            if (craftingQueue.isEmpty()) clearCraftingJob();
        markContentsChanged();
        return true;
    }

    // Moves due deliveries from the reserve to the ready items, stopping at the first one not yet covered.
    private void deliverConstruction() {
        // Deliveries are handled strictly in queue order. A later delivery waits even when its
        // items are already reserved.
        while (!constructionDeliveries.isEmpty() && constructionDeliveries.peekFirst().after <= constructionOperations) {
            ConstructionDelivery entry = constructionDeliveries.peekFirst();
            StackKey key = new StackKey(new class_1799(entry.item));
                        long have = reservedContents.getOrDefault(key, 0L);
                        if (have < entry.count) return;
            if (have == entry.count) reservedContents.remove(key); else reservedContents.put(key, have - entry.count);
            constructionReady.merge(key, (long) entry.count, Long::sum);
            constructionDeliveries.removeFirst();
        }
    }

    // Cancels the construction job once the ledger marks it abandoned or the loaded designer no longer owns it.
    private void validateConstructionOwner() {
        if (constructionJob == null || constructionDimension == null || constructionPosition == null
                || field_11863 == null || field_11863.method_8503() == null) return;
        class_3218 targetWorld = field_11863.method_8503().method_3847(class_5321.method_29179(
                class_7924.field_41223, constructionDimension));
        if (targetWorld == null) return;
        ConstructionLedger ledger = ConstructionLedger.get(targetWorld);
        // The abandoned check comes before the loaded-chunk check, so abandoned jobs are cancelled
        // even while the designer's chunk is unloaded. The ledger is acknowledged only after the
        // cancel.
        if (ledger.isAbandoned(constructionJob)) {
            // The id is copied first because cancelling clears constructionJob.
            UUID id = constructionJob;
            cancelConstruction(id);
            ledger.acknowledge(id);
            return;
        }
        // Ownership is checked only while the designer's position is loaded. Otherwise the job is
        // kept.
        if (!targetWorld.method_22340(constructionPosition)) return;
        if (!(targetWorld.method_8321(constructionPosition) instanceof ProjectDesignerBlockEntity designer)
                || !designer.ownsJob(constructionJob)) {
            UUID id = constructionJob;
            cancelConstruction(id);
        }
    }

    private final Map<FluidVariant, Long> pipedFluids = new LinkedHashMap<>();
    /**
     * Empty slots hold the empty stack rather than null.
     */
    private final class_2371<class_1799> upgrades = class_2371.method_10213(UPGRADE_SLOTS, class_1799.field_8037);
    private final class_2371<class_1799> linkCards = class_2371.method_10213(LINK_CARD_SLOTS, class_1799.field_8037);
    private boolean hasWorkbench;
    private int integratedMachines;
    /**
     * Each integrated machine has four upgrade slots.
     */
    private final class_2371<class_1799> machineUpgrades =
            class_2371.method_10213(IntegratedMachine.values().length * 4, class_1799.field_8037);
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
    private @Nullable FluidVariant fillPipedFluidCellAfterQueue;
    private class_2561 craftingPauseReason = class_2561.method_43473();
    private class_2561 machinePauseReason = class_2561.method_43473();
    private String lastCraftingPauseNotification = "";
    private String lastMachinePauseNotification = "";
    /**
     * Starting at half of Long.MIN_VALUE lets ticks minus this value stay clear of overflow while
     * the first notification is still due at once.
     */
    private long lastCraftingPauseNotificationTick = Long.MIN_VALUE / 2;
    private long lastMachinePauseNotificationTick = Long.MIN_VALUE / 2;
    private int craftingHealthyTicks;
    private int machineHealthyTicks;
    private long ticks;
    private long externalEnergyReceived;
    private long lastExternalEnergyPerSecond;
    private UUID ownerUuid;
    private String ownerName = "";
    private String storageName = "";
    private final LinkedHashMap<UUID, String> allowedPlayers = new LinkedHashMap<>();
    private final ArrayDeque<AccessLogEntry> accessLog = new ArrayDeque<>();
    private final LinkedHashMap<String, PreferredRecipe> recipePreferences = new LinkedHashMap<>();
    private boolean interdimensionalTicketActive;
    private boolean contentsSyncPending;
    private ReachabilityCacheKey reachabilityCacheKey;
    private Set<String> cachedReachableProductionKeys = Set.of();
    private Map<String, Integer> cachedReachableProductionCosts = Map.of();
    private record CachedMachineDefinition(Object recipeIdentity, MachineRecipeDefinition definition) {}

    /**
     * Up to 20_000 can be inserted per call, and nothing can be extracted.
     */
    private final SimpleEnergyStorage energyStorage = new SimpleEnergyStorage(ENERGY_CAPACITY, 20_000L, 0L) {
        @Override
        public long insert(long maxAmount, TransactionContext transaction) {
            long inserted = super.insert(maxAmount, transaction);
            if (inserted > 0) {
                // Energy is counted only when the outermost transaction commits, so aborted or
                // simulated inserts do not add to the received total.
                transaction.addOuterCloseCallback(result -> {
                    if (result.wasCommitted()) externalEnergyReceived += inserted;
                });
            }
            return inserted;
        }

        @Override
        protected void onFinalCommit() {
            method_5431();
        }
    };

    private final ExternalItemStorage externalItemStorage = new ExternalItemStorage();

    private final Storage<FluidVariant> externalFluidStorage = new ExternalFluidStorage();

    private final class_3913 properties = new class_3913() {
        @Override
        public int method_17390(int index) {
            // External input and total use are clamped to 0 to 0xFFFFFFFF so that their two 16-bit
            // words rebuild the value exactly.
            long external = Math.min(0xFFFF_FFFFL, Math.max(0L, lastExternalEnergyPerSecond));
            long totalUse = Math.min(0xFFFF_FFFFL, Math.max(0L, getTotalEnergyUsePerSecond()));
            return switch (index) {
                case 0 -> lowWord(energyStorage.amount);
                case 1 -> getMaxTypes();
                case 2 -> getTypeCount();
                case 3 -> isPowered() ? 1 : 0;
                case 4 -> (int) getSolarGeneration();
                case 5 -> (int) getEnergyUse();
                case 6 -> hasSolarPanelModule() ? 1 : 0;
                case 7 -> hasWorkbench ? 1 : 0;
                case 8 -> craftingProgress;
                case 9 -> lowWord(craftingRemaining);
                case 10 -> craftingQueue.isEmpty() ? 0 : 1;
                case 11 -> lowWord(getMachineMask());
                case 12 -> machineProgress;
                case 13 -> machineNeededTicks;
                case 14 -> lowWord(machineRemaining);
                case 15 -> machineQueue.isEmpty() ? 0 : 1;
                case 16 -> lowWord(external);
                case 17 -> lowWord(totalUse);
                case 18 -> craftingQueue.isEmpty() && machineQueue.isEmpty() ? 0 : 1;
                case 19 -> craftingNeededTicks;
                case 20 -> highWord(energyStorage.amount);
                case 21 -> highWord(getMachineMask());
                case 22 -> highWord(external);
                case 23 -> highWord(totalUse);
                case 24 -> getActiveProcessCode();
                case 25 -> highWord(craftingRemaining);
                case 26 -> highWord(machineRemaining);
                default -> 0;
            };
        }

        @Override
        public void method_17391(int index, int value) {
            // Each index replaces one half of the energy amount and keeps the current other half,
            // so the two halves can arrive in either order.
            if (index == 0) energyStorage.amount = combineWords(value, highWord(energyStorage.amount));
            if (index == 20) energyStorage.amount = combineWords(lowWord(energyStorage.amount), value);
        }

        @Override
        public int method_17389() {
            return PROPERTY_COUNT;
        }
    };

    /**
     * Keeps only bits 0 to 15; the cast happens before the mask, which leaves those bits
     * unchanged. For example, 1_000_000 (0xF4240) gives 0x4240, or 16960.
     */
    private static int lowWord(long value) {
        return (int) value & 0xFFFF;
    }

    /**
     * Keeps only bits 16 to 31, so any higher bits are lost. For example, 1_000_000 gives 0xF, or
     * 15.
     */
    private static int highWord(long value) {
        return (int) (value >>> 16) & 0xFFFF;
    }

    // 0: idle, 1: workbench crafting, otherwise machine index + 2.
    private int getActiveProcessCode() {
        // Workbench steps take precedence, so the machine queue is reported only while the
        // crafting queue is empty.
        CraftingStep step = !craftingQueue.isEmpty() ? craftingQueue.peekFirst() : machineQueue.peekFirst();
        if (step == null) return 0;
        // The codes 0 and 1 are reserved, so machine codes start at 2.
        return step.machine() == null ? 1 : step.machine().index() + 2;
    }

    /** Joins two 16-bit property words into one value. */
    public static long combineWords(int low, int high) {
        return ((high & 0xFFFFL) << 16) | (low & 0xFFFFL);
    }

    public CompactStorageBlockEntity(class_2338 pos, class_2680 state) {
        super(CompactStorageMod.COMPACT_STORAGE_BLOCK_ENTITY, pos, state);
    }

}
