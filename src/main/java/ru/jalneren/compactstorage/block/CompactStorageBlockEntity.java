package ru.jalneren.compactstorage.block;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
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
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import net.fabricmc.fabric.api.item.v1.FabricItem;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.item.InventoryStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1856;
import net.minecraft.class_1874;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2382;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3611;
import net.minecraft.class_3612;
import net.minecraft.class_3913;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8786;

import org.jetbrains.annotations.Nullable;

import reborncore.common.blockentity.MachineBaseBlockEntity;
import reborncore.common.crafting.RebornFluidRecipe;
import reborncore.common.crafting.RebornRecipe;
import reborncore.common.crafting.ingredient.RebornIngredient;
import reborncore.common.fluid.FluidValue;
import reborncore.common.fluid.container.FluidInstance;
import reborncore.common.powerSystem.PowerAcceptorBlockEntity;
import reborncore.common.util.Tank;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.compat.AlloyForgeryCompat;
import ru.jalneren.compactstorage.item.MechanicalAttackerBlockItem;
import ru.jalneren.compactstorage.item.MultiblockLinkCardItem;
import ru.jalneren.compactstorage.machine.IntegratedMachine;
import ru.jalneren.compactstorage.network.StorageNetworking;
import ru.jalneren.compactstorage.project.ConstructionLedger;
import ru.jalneren.compactstorage.remote.RemoteStorageIndex;
import ru.jalneren.compactstorage.remote.RemoteStorageTarget;
import ru.jalneren.compactstorage.screen.CompactStorageScreenHandler;
import ru.jalneren.compactstorage.screen.MachineScreenHandler;
import ru.jalneren.compactstorage.screen.StorageNamingScreenHandler;
import ru.jalneren.compactstorage.screen.WorkbenchScreenHandler;

import team.reborn.energy.api.base.SimpleEnergyStorage;

import techreborn.api.recipe.recipes.FluidReplicatorRecipe;
import techreborn.api.recipe.recipes.FusionReactorRecipe;
import techreborn.blockentity.machine.multiblock.FluidReplicatorBlockEntity;
import techreborn.blockentity.machine.multiblock.IndustrialGrinderBlockEntity;
import techreborn.blockentity.machine.multiblock.IndustrialSawmillBlockEntity;
import techreborn.blockentity.machine.tier1.RecyclerBlockEntity;
import techreborn.config.TechRebornConfig;
import techreborn.init.TRContent;
import techreborn.items.DynamicCellItem;

/**
 * Block entity behind a storage block. It holds nine link-card slots, four upgrade slots per
 * integrated machine, separate queues for workbench crafting and machine processing, an energy
 * buffer, and per-output recipe preferences. Most state changes call method_5431 so they are
 * saved.
 */
public final class CompactStorageBlockEntity extends class_2586 implements ExtendedScreenHandlerFactory, class_1263 {

    /**
     * A null machine marks a workbench crafting step. Otherwise the step runs on the given
     * integrated machine.
     */
    private record CraftingStep(@Nullable IntegratedMachine machine, class_2960 recipeId, int operations) {
        private CraftingStep(class_2960 recipeId, int operations) {
            this(null, recipeId, operations);
        }

        private boolean crafting() {
            return this.machine == null;
        }
    }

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

    /**
     * A null machine marks a workbench plan; only the matching commit method accepts each kind.
     */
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

    private record PlanningGuard(Map<String, PreferredRecipe> preferences, int integratedMachines, boolean hasWorkbench) {}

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
    /**
     * Recipe id used only as a preference value, never as a real recipe; isSourcePreference checks
     * an output's preference against it.
     */
    public static final class_2960 SOURCE_RECIPE_PREFERENCE =
            CompactStorageMod.id("source_resource");
    private static final class_2960 TECH_REBORN_CELL_EMPTYING_RECIPE = new class_2960("techreborn", "extractor/cell");

	/**
	 * Stored item counts by key. Each key uses one of getMaxTypes() slots, and a key is removed
	 * when its count would reach 0. Insertion order decides which empty cell the scans find first.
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
    private class_2960 constructionDimension;
    private class_2338 constructionPosition;
    private boolean constructionPaused;

    private int constructionOperations;
    // Finished items waiting to be taken by the project designer.
        private final Map<StackKey, Long> constructionReady = new LinkedHashMap<>();
    private final ArrayDeque<ConstructionDelivery> constructionDeliveries = new ArrayDeque<>();

    /**
     * A construction item waiting to be delivered, with the same values that method_11007 writes
     * under "After", "Item" and "Count".
     */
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

	/**
	 * An entry is removed when its amount drops to 0 or below.
	 */
	private final Map<FluidVariant, Long> pipedFluids = new LinkedHashMap<>();
    /**
     * Empty slots hold the empty stack rather than null.
     */
    private final class_2371<class_1799> upgrades = class_2371.method_10213(UPGRADE_SLOTS, class_1799.field_8037);
    private final class_2371<class_1799> linkCards = class_2371.method_10213(LINK_CARD_SLOTS, class_1799.field_8037);
    private boolean hasWorkbench;
    private int integratedMachines;
	/**
	 * Four upgrade slots per machine, addressed as machine.index() * 4 + slot. For example, index
	 * 2 and slot 3 use entry 11.
	 */
	private final class_2371<class_1799> machineUpgrades = class_2371.method_10213(IntegratedMachine.values().length * 4, class_1799.field_8037);
    /**
     * Only the head step of each queue is counted in energy use.
     */
    private final ArrayDeque<CraftingStep> craftingQueue = new ArrayDeque<>();
    private int craftingRemaining;
    private int craftingProgress;
    private int craftingNeededTicks;
    private UUID activeCraftingPlayer;
    private final ArrayDeque<CraftingStep> machineQueue = new ArrayDeque<>();
    private UUID activeMachinePlayer;
    private int machineProgress;
    private int machineNeededTicks;
	/**
	 * Total operations left across machineQueue. Example: steps with 2 and 1 operations give 3.
	 */
	private int machineRemaining;
    private boolean fillReplicatorCellAfterQueue;
    private @Nullable FluidVariant fillPipedFluidCellAfterQueue;
    private class_2561 craftingPauseReason = class_2561.method_43473();
    private class_2561 machinePauseReason = class_2561.method_43473();
    private String lastCraftingPauseNotification = "";
    private String lastMachinePauseNotification = "";
    /**
     * Half of Long.MIN_VALUE makes the first notification look far older than the 6000-tick
     * window, yet ticks minus this value still cannot overflow the way subtracting Long.MIN_VALUE
     * would.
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
    /**
     * Keyed by preferenceKey, so each output item (and each distinct tagged variant) has at most
     * one chosen recipe.
     */
    private final LinkedHashMap<String, PreferredRecipe> recipePreferences =
            new LinkedHashMap<>();

    /** Whether this storage currently holds its interdimensional chunk ticket. */
    private boolean interdimensionalTicketActive;
	/**
	 * Snapshot sends are batched here and flushed at most once every 4 ticks by serverTick.
	 */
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
                addCommittedCloseCallback(transaction, result -> {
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

    private record MachineRecipeDefinition(List<MachineIngredient> ingredients, List<class_1799> outputs,
            class_1799 displayOutput, int time, int power, @Nullable Object sourceRecipe) {
        @Override
        @Nullable
        public Object sourceRecipe() {
            return sourceRecipe;
        }
    }

	/**
	 * Order per tick: register with the remote index and update the chunk ticket (server worlds
	 * only), count the tick, do the once-per-second energy step, advance both queues, then update
	 * sound, the ACTIVE state and the pending snapshot. Everything after the first block also runs
	 * on non-server worlds.
	 */
	public static void serverTick(class_1937 world, class_2338 pos, class_2680 state, CompactStorageBlockEntity blockEntity) {
		if (world instanceof class_3218 serverWorld) {
			RemoteStorageIndex.get(serverWorld).add(pos);
			blockEntity.updateInterdimensionalChunkTicket(serverWorld);
		}

		blockEntity.ticks++;
		if (blockEntity.constructionJob != null) blockEntity.validateConstructionOwner();

		// Every 20 ticks the external energy counter is copied into lastExternalEnergyPerSecond
		// and reset, so it holds what arrived in the last 20 ticks. Solar generation and energy
		// use are applied once per window, and the buffer is clamped to 0..1,000,000. For example,
		// 999,900 + 300 - 100 gives 1,000,000, and 50 + 0 - 200 gives 0.
		if (blockEntity.ticks % 20L == 0L) {
			blockEntity.lastExternalEnergyPerSecond = blockEntity.externalEnergyReceived;
			blockEntity.externalEnergyReceived = 0L;
			long next = blockEntity.energyStorage.amount + blockEntity.getSolarGeneration() - blockEntity.getEnergyUse();
			blockEntity.energyStorage.amount = Math.max(0L, Math.min(ENERGY_CAPACITY, next));
			blockEntity.method_5431();
			// Status is pushed to viewers only while the matching queue has work.
			if (!blockEntity.craftingQueue.isEmpty()) StorageNetworking.sendCraftingStatusToViewers(blockEntity);
			if (!blockEntity.machineQueue.isEmpty()) StorageNetworking.sendMachineStatusToViewers(blockEntity);
		}

		blockEntity.tickCrafting();
		blockEntity.tickMachine();

		// A queue counts as active while it has entries, even when paused. It counts as processing
		// only while its pause reason is empty.
		boolean active = !blockEntity.craftingQueue.isEmpty() || !blockEntity.machineQueue.isEmpty();
		boolean activelyProcessing = (!blockEntity.craftingQueue.isEmpty() && blockEntity.craftingPauseReason.getString().isEmpty()) || (!blockEntity.machineQueue.isEmpty() && blockEntity.machinePauseReason.getString().isEmpty());
		if (activelyProcessing && blockEntity.ticks % 60L == 0L) {
			world.method_8396(null, pos, CompactStorageMod.STORAGE_WORKING_SOUND, class_3419.field_15245, 2.0F, 1.35F);
		}
		// The state is written only when ACTIVE actually changes, not on every tick.
		if (state.method_11654(CompactStorageBlock.ACTIVE) != active) {
			world.method_8652(pos, state.method_11657(CompactStorageBlock.ACTIVE, active), 2);
		}
		if (blockEntity.contentsSyncPending && blockEntity.ticks % 4L == 0L) {
			// The flag is cleared before sending, so changes made during the send are picked up on
			// a later pass.
			blockEntity.contentsSyncPending = false;
			StorageNetworking.sendSnapshotsToViewers(blockEntity);
		}
	}

	public SimpleEnergyStorage getEnergyStorage() {
		return energyStorage;
	}

	public class_3913 getProperties() {
		return properties;
	}

	public boolean hasWorkbench() {
		return hasWorkbench;
	}

	/**
	 * Returns false when a workbench is already installed. Nothing here removes it again.
	 */
	public boolean installWorkbench() {
		if (hasWorkbench) return false;
		hasWorkbench = true;
		method_5431();
		return true;
	}

	public void openWorkbench(class_3222 player) {
		openWorkbench(player, false);
	}

	public void openWorkbench(class_3222 player, boolean openedWithBlackHole) {
		if (!hasWorkbench) return;

		CompactStorageBlockEntity storage = this;
		player.method_17355(new ExtendedScreenHandlerFactory() {
			@Override
			public void writeScreenOpeningData(class_3222 openingPlayer, class_2540 buf) {
				// The field order here (position, workbench flag, machine mask) must match the
				// reading side.
				buf.method_10807(CompactStorageBlockEntity.this.field_11867);
				buf.method_52964(hasWorkbench);
				buf.method_10804(getMachineMask());
			}

			@Override
			public class_2561 method_5476() {
				return class_2561.method_43471("gui.ozzz_digital_storage.workbench");
			}

			@Nullable
			@Override
			public class_1703 createMenu(int syncId, class_1661 inventory, class_1657 openingPlayer) {
				return new WorkbenchScreenHandler(syncId, inventory, storage, openedWithBlackHole);
			}
		});
	}

	/**
	 * A linked multiblock counts only while a link card for it is installed. Other machines depend
	 * on their bit in integratedMachines. Null gives false.
	 */
	public boolean hasMachine(IntegratedMachine machine) {
		if (machine == null) return false;
		return machine.isLinkedMultiblock() ? !getLinkedCard(machine).method_7960() : (integratedMachines & machine.bit()) != 0;
	}

	/**
	 * Linked machines also need status 1 (online). Built-in machines are operational whenever
	 * present.
	 */
	public boolean isMachineOperational(IntegratedMachine machine) {
		return hasMachine(machine)
				&& (!machine.isLinkedMultiblock() || getLinkedMachineStatus(machine) == 1);
	}

	/**
	 * Returns false for null or for a machine already present. That includes a linked multiblock
	 * that already has a card.
	 */
	public boolean addMachine(IntegratedMachine machine) {
		if (machine == null || hasMachine(machine)) return false;
		integratedMachines |= machine.bit();
		method_5431();
		return true;
	}

	public int getIntegratedMachines() {
		return getMachineMask();
	}

	/**
	 * Combines the built-in bits with the bits of linked multiblocks that have cards installed. A
	 * card for a non-linked machine adds nothing.
	 */
	public int getMachineMask() {
		int mask = integratedMachines;
		for (class_1799 stack : linkCards) {
			IntegratedMachine linked = MultiblockLinkCardItem.getMachine(stack);
			if (linked != null && linked.isLinkedMultiblock()) mask |= linked.bit();
		}
		return mask;
	}

	/**
	 * ignoredSlot lets a card be checked against every slot except its own. Passing a value
	 * outside 0..8 checks all slots.
	 */
	public boolean canInstallLinkCard(class_1799 stack, int ignoredSlot) {
		IntegratedMachine linked = MultiblockLinkCardItem.getMachine(stack);
		if (linked == null || !linked.isLinkedMultiblock()) return false;
		for (int slot = 0; slot < linkCards.size(); slot++)
			if (slot != ignoredSlot && MultiblockLinkCardItem.getMachine(linkCards.get(slot)) == linked) return false;
		return true;
	}

	/**
	 * Returns the first matching card, or the shared empty stack when there is none.
	 */
	public class_1799 getLinkedCard(IntegratedMachine machine) {
		if (machine == null || !machine.isLinkedMultiblock()) return class_1799.field_8037;
		for (class_1799 stack : linkCards)
			if (MultiblockLinkCardItem.getMachine(stack) == machine) return stack;
		return class_1799.field_8037;
	}

	/**
	 * Returns a block entity only on a server world, when the card holds both a dimension and a
	 * position, that dimension exists, the position check passes, and the machine accepts the
	 * block entity as its controller.
	 */
	@Nullable
	public class_2586 getLinkedController(IntegratedMachine machine) {
		if (!(field_11863 instanceof class_3218 storageWorld)) return null;
		class_1799 card = getLinkedCard(machine);
		class_2960 dimensionId = MultiblockLinkCardItem.getDimension(card);
		class_2338 controllerPos = MultiblockLinkCardItem.getPosition(card);
		if (dimensionId == null || controllerPos == null || storageWorld.method_8503() == null) return null;
		class_5321<class_1937> dimension = class_5321.method_29179(class_7924.field_41223, dimensionId);
		class_3218 controllerWorld = storageWorld.method_8503().method_3847(dimension);
		if (controllerWorld == null || !controllerWorld.method_22340(controllerPos)) return null;
		class_2586 blockEntity = controllerWorld.method_8321(controllerPos);
		return machine.isController(blockEntity) ? blockEntity : null;
	}

	// 0: no linked card, 1: online, 2: controller not reachable, 3: invalid link, 4: controller not operational
	public int getLinkedMachineStatus(IntegratedMachine machine) {
		if (machine == null || !machine.isLinkedMultiblock()) return 0;
		// The card is checked before the world, so a missing card reads 0 even on a non-server
		// world.
		if (getLinkedCard(machine).method_7960()) return 0;
		if (!(field_11863 instanceof class_3218 storageWorld) || storageWorld.method_8503() == null) return 2;
		class_1799 card = getLinkedCard(machine);
		class_2960 dimensionId = MultiblockLinkCardItem.getDimension(card);
		class_2338 controllerPos = MultiblockLinkCardItem.getPosition(card);
		if (dimensionId == null || controllerPos == null) return 3;
		class_3218 controllerWorld = storageWorld.method_8503().method_3847(class_5321.method_29179(class_7924.field_41223, dimensionId));
		if (controllerWorld == null || !controllerWorld.method_22340(controllerPos)) return 2;
		class_2586 controller = controllerWorld.method_8321(controllerPos);
		if (!machine.isController(controller)) return 3;
		return machine.isControllerOperational(controller) ? 1 : 4;
	}

	/**
	 * Non-linked machines read the local upgrade list. Linked machines read the controller's
	 * upgrade inventory, and get an empty stack when the controller is unreachable or the slot is
	 * beyond that inventory's size.
	 */
	public class_1799 getMachineUpgrade(IntegratedMachine machine, int slot) {
		if (machine == null || !machine.isLinkedMultiblock()) return machineUpgrades.get(machine.index() * 4 + slot);
		class_2586 controller = getLinkedController(machine);
		if (controller instanceof MachineBaseBlockEntity machineBlock && slot >= 0 && slot < machineBlock.getUpgradeInventory().method_5439())
			return machineBlock.getUpgradeInventory().method_5438(slot);
		return class_1799.field_8037;
	}

	public void setMachineUpgrade(IntegratedMachine machine, int slot, class_1799 stack) {
		if (machine == null || !machine.isLinkedMultiblock()) {
			machineUpgrades.set(machine.index() * 4 + slot, stack);
			method_5431();
			return;
		}
		// For linked machines the write goes into the controller's inventory, and the controller
		// is the one marked changed. Nothing happens when the controller is unreachable.
		class_2586 controller = getLinkedController(machine);
		if (controller instanceof MachineBaseBlockEntity machineBlock && slot >= 0 && slot < machineBlock.getUpgradeInventory().method_5439()) {
			machineBlock.getUpgradeInventory().method_5447(slot, stack);
			machineBlock.method_5431();
		}
	}

	public void openMachine(class_3222 player, IntegratedMachine machine) {
		openMachine(player, machine, false);
	}

	public void openMachine(class_3222 player, IntegratedMachine machine, boolean openedWithBlackHole) {
		if (!hasMachine(machine)) return;

		CompactStorageBlockEntity storage = this;
		player.method_17355(new ExtendedScreenHandlerFactory() {
			@Override
			public void writeScreenOpeningData(class_3222 openingPlayer, class_2540 buf) {
				// Unlike the workbench screen, this writes the machine index before the workbench
				// flag, and the reader must follow that order.
				buf.method_10807(CompactStorageBlockEntity.this.field_11867);
				buf.method_10804(machine.index());
				buf.method_52964(hasWorkbench);
				buf.method_10804(getMachineMask());
			}

			@Override
			public class_2561 method_5476() {
				return class_2561.method_43471(machine.translationKey());
			}

			@Nullable
			@Override
			public class_1703 createMenu(int syncId, class_1661 inventory, class_1657 openingPlayer) {
				return new MachineScreenHandler(syncId, inventory, storage, machine, openedWithBlackHole);
			}
		});
	}

	/**
	 * Skips recipes with no ingredients, an empty output, or that the planner cannot craft
	 * quickly. One entry is kept per output, in first-seen order. The -1 means no craft count was
	 * computed here.
	 */
	public List<CraftableRecipe> getCraftableRecipes(class_3222 player) {
		if (!hasWorkbench || field_11863 == null) return List.of();

		RecursiveCraftingPlanner planner = new RecursiveCraftingPlanner(player);
		LinkedHashMap<StackKey, CraftableRecipe> result = new LinkedHashMap<>();
		for (var entry : field_11863.method_8433().method_30027(class_3956.field_17545)) {
			class_1799 output = entry.comp_1933().method_8110(field_11863.method_30349());
			if (entry.comp_1933().method_8117().isEmpty() || output.method_7960() || !planner.canCraftQuickly(entry.comp_1932())) continue;
			StackKey outputKey = new StackKey(output);
			CraftableRecipe current = result.get(outputKey);
			// The first recipe per output is kept unless the output's preferred workbench recipe is this one.
			PreferredRecipe preferred = recipePreferences.get(preferenceKey(output));
			if (current != null && (preferred == null || preferred.machine() != null || !preferred.recipeId().equals(entry.comp_1932()))) continue;
			result.put(outputKey, new CraftableRecipe(entry, -1));
		}
		return List.copyOf(result.values());
	}

	public int getMaximumCrafts(class_3222 player, class_2960 recipeId) {
		return getCraftingLimit(player, recipeId).maximum();
	}

	public CraftingLimit getCraftingLimit(class_3222 player, class_2960 recipeId) {
		if (!hasWorkbench || field_11863 == null) return CraftingLimit.EMPTY;

		var entry = field_11863.method_8433().method_8130(recipeId).orElse(null);
		if (entry == null || !(entry.comp_1933() instanceof class_3955 recipe)) return CraftingLimit.EMPTY;

		var requestedOutput = recipe.method_8110(field_11863.method_30349());
		// When the output is set to come from a source preference, crafting is refused. The output
		// itself is reported as missing, with the recipe's output count.
		if (isSourcePreference(requestedOutput))
			return new CraftingLimit(0, List.of(new StoredEntry(requestedOutput.method_46651(1), requestedOutput.method_7947())), List.of());

		// The direct maximum from stored items is passed to the planner, which may raise it
		// through sub-crafts.
		int directMaximum = getDirectCraftingMaximum(recipe, player);
		var planner = new RecursiveCraftingPlanner(player);
		int maximum = planner.getMaxCrafts(recipeId, directMaximum);
		if (maximum > 0) return new CraftingLimit(maximum, List.of(), List.of());

		var explanation = planner.explainMissing(null, recipeId);
		return new CraftingLimit(0, explanation.missing(), explanation.materials());
	}

	/**
	 * The recipe lookup, the source-preference check, the direct maximum and the planner's
	 * construction all run on the calling thread. Only planning goes through submitPlanning, which
	 * falls back to EMPTY.
	 */
	public CompletableFuture<CraftingLimit> getCraftingLimitAsync(class_3222 player, class_2960 recipeId) {
		if (!hasWorkbench || field_11863 == null) return CompletableFuture.completedFuture(CraftingLimit.EMPTY);
		var entry = field_11863.method_8433().method_8130(recipeId).orElse(null);
		if (entry == null || !(entry.comp_1933() instanceof class_3955 recipe)) return CompletableFuture.completedFuture(CraftingLimit.EMPTY);

		var requestedOutput = recipe.method_8110(field_11863.method_30349()).method_7972();
		if (isSourcePreference(requestedOutput))
			return CompletableFuture.completedFuture(new CraftingLimit(0, List.of(new StoredEntry(requestedOutput.method_46651(1), requestedOutput.method_7947())), List.of()));
		int directMaximum = getDirectCraftingMaximum(recipe, player);
		var planner = new RecursiveCraftingPlanner(player);
		return submitPlanning(() -> {
			int maximum = planner.getMaxCrafts(recipeId, directMaximum);
			if (maximum > 0) return new CraftingLimit(maximum, List.of(), List.of());
			var explanation = planner.explainMissing(null, recipeId);
			return new CraftingLimit(0, explanation.missing(), explanation.materials());
		}, CraftingLimit.EMPTY);
	}

	public CraftingPreview getCraftingPreview(class_3222 player, class_2960 recipeId, int operations) {
		if (!hasWorkbench || field_11863 == null) return new CraftingPreview(List.of(), List.of(), 0L);
		// Operations are clamped to 1..1,000,000, so 0 becomes 1 and 5,000,000 becomes 1,000,000.
		return new RecursiveCraftingPlanner(player).createPreview(recipeId, Math.max(1, Math.min(1_000_000, operations)));
	}

	public CompletableFuture<CraftingPreview> getCraftingPreviewAsync(class_3222 player, class_2960 recipeId, int operations) {
		if (!hasWorkbench || field_11863 == null) return CompletableFuture.completedFuture(new CraftingPreview(List.of(), List.of(), 0L));
		var planner = new RecursiveCraftingPlanner(player);
		int amount = Math.max(1, Math.min(1_000_000, operations));
		return submitPlanning(() -> planner.createPreview(recipeId, amount), new CraftingPreview(List.of(), List.of(), 0L));
	}

	public CraftingPreview getMachineCraftingPreview(class_3222 player, IntegratedMachine machine, class_2960 recipeId, int operations) {
		if (!isMachineOperational(machine) || field_11863 == null) return new CraftingPreview(List.of(), List.of(), 0L);
		MachineRecipeDefinition definition = getMachineRecipe(machine, recipeId);
		if (definition == null) return new CraftingPreview(List.of(), List.of(), 0L);
		// The recycler preview skips the planner. The amount is clamped to at least 1 even when
		// the machine maximum is 0. The scrap entry carries count 0. The estimated time is the
		// adjusted time times the amount, saturating, so 40 ticks times 10 operations gives 400.
		if (machine == IntegratedMachine.RECYCLER) {
			int amount = Math.max(1, Math.min(getMaximumMachineCrafts(player, machine, recipeId), operations));
			var input = definition.displayOutput().method_46651(1);
			var scrap = definition.outputs().isEmpty() ? class_1799.field_8037 : definition.outputs().get(0).method_46651(1);
			var outputs = scrap.method_7960() ? List.<StoredEntry>of() : List.of(new StoredEntry(scrap, 0L));
			return new CraftingPreview(List.of(new StoredEntry(input, amount)), outputs, saturatingMultiply(adjustedMachineTime(machine, definition.time()), amount));
		}
		return new RecursiveCraftingPlanner(player).createMachinePreview(machine, recipeId, Math.max(1, Math.min(1_000_000, operations)));
	}

	public CompletableFuture<CraftingPreview> getMachineCraftingPreviewAsync(class_3222 player, IntegratedMachine machine, class_2960 recipeId, int operations) {
		if (!isMachineOperational(machine) || field_11863 == null || getMachineRecipe(machine, recipeId) == null) return CompletableFuture.completedFuture(new CraftingPreview(List.of(), List.of(), 0L));
		// The recycler preview is cheap, so it is computed on the calling thread.
		if (machine == IntegratedMachine.RECYCLER) return CompletableFuture.completedFuture(getMachineCraftingPreview(player, machine, recipeId, operations));
		var planner = new RecursiveCraftingPlanner(player);
		int amount = Math.max(1, Math.min(1_000_000, operations));
		return submitPlanning(() -> planner.createMachinePreview(machine, recipeId, amount), new CraftingPreview(List.of(), List.of(), 0L));
	}

	public record CraftableRecipe(class_8786<class_3955> recipe, int maxCrafts) {
	}

	public record CraftingPreview(List<StoredEntry> materials, List<StoredEntry> steps, long estimatedTicks) {
	}

    public record CraftingLimit(int maximum, List<StoredEntry> missing, List<StoredEntry> materials) {
        /**
         * Shared zero limit with no missing items, returned when a machine or recipe cannot run at
         * all.
         */
        private static final CraftingLimit EMPTY = new CraftingLimit(0, List.of(), List.of());
    }

	private record MissingExplanation(List<StoredEntry> missing, List<StoredEntry> materials) {
	}

    /**
     * count is the amount used per operation and test decides which stacks qualify; in this class
     * matchingStacks feeds only the display inputs.
     */
    private record MachineIngredient(
            Predicate<class_1799> test,
            int count,
            List<class_1799> matchingStacks
    ) {}

    /**
     * Replays the plan's steps against a copy of its source state to list the source materials it
     * actually draws on. Outputs of earlier steps count as intermediates and are not reported. Any
     * recipe that cannot be resolved or simulated switches to the coarser fallback.
     */
    private List<StoredEntry> getPlanMaterials(DetailedCraftingPlan plan) {
        if (this.field_11863 == null) {
            return List.of();
        }

        LinkedHashMap<StackKey, Long> required = new LinkedHashMap<>();
        PlannerState source = plan.sourceState().copy();
        PlannerState intermediates = new PlannerState();

        for (CraftingStep step : plan.steps()) {
            if (step.crafting()) {
                class_8786<?> entry = this.field_11863.method_8433()
                        .method_8130(step.recipeId())
                        .orElse(null);

                if (entry == null || !(entry.comp_1933() instanceof class_3955 recipe)) {
                    return getPlanMaterialsFallback(plan);
                }

                // Recipes with reusable remainders are simulated one craft at a time
                boolean sequential = hasReusableCraftingRemainder(recipe);
                // With 8 operations and a reusable remainder, this runs 8 batches of multiplier 1,
                // so the remainder added after each batch can feed the next. Without one, it runs
                // 1 batch of multiplier 8.
                int batches = sequential ? step.operations() : 1;
                long multiplier = sequential ? 1L : step.operations();

                for (int batch = 0; batch < batches; batch++) {
                    for (class_1856 ingredient : recipe.method_8117()) {
                        if (ingredient.method_8103()) {
                            continue;
                        }

                        if (!reserveIngredient(intermediates, source, ingredient::method_8093, multiplier, required)) {
                            return getPlanMaterialsFallback(plan);
                        }
                    }

                    // Remainders go into intermediates, so a later ingredient can reuse them
                    // before drawing on the source.
                    addCraftingRemainders(intermediates, recipe, (int) multiplier);

                    class_1799 output = recipe.method_8110(this.field_11863.method_30349());
                    intermediates.add(output, output.method_7947() * multiplier);
                }
            } else {
                MachineRecipeDefinition definition = getMachineRecipe(step.machine(), step.recipeId());

                if (definition == null) {
                    return getPlanMaterialsFallback(plan);
                }

                for (MachineIngredient ingredient : definition.ingredients()) {
                    long amount = (long) ingredient.count() * step.operations();
                    if (!reserveIngredient(intermediates, source, ingredient.test(), amount, required)) {
                        return getPlanMaterialsFallback(plan);
                    }
                }

                for (class_1799 output : definition.outputs()) {
                    intermediates.add(output, (long) output.method_7947() * step.operations());
                }
            }
        }

        List<StoredEntry> materials = new ArrayList<>();
        required.forEach((key, count) -> materials.add(new StoredEntry(key.displayStack(), count)));
        return materials;
    }

    // Intermediates produced by earlier steps are used first; the rest comes from the source and is recorded as required
    private boolean reserveIngredient(PlannerState intermediates, PlannerState source,
                                      Predicate<class_1799> predicate, long amount,
                                      LinkedHashMap<StackKey, Long> required) {
        // Returns false when the source cannot cover what is still missing. Amounts already
        // consumed from either state are not restored, so callers give up on the simulation and
        // use the fallback.
        long missing = intermediates.consume(predicate, amount);
        if (missing == 0L) {
            return true;
        }

        return source.consumeTracking(predicate, missing, (key, used) ->
                required.merge(key, used, CompactStorageBlockEntity::saturatingCountAdd)) == 0L;
    }

    /**
     * Lists only items whose count drops between the plan's source and final states, by the size
     * of the drop. Items that grow or stay equal are omitted.
     */
    private List<StoredEntry> getPlanMaterialsFallback(DetailedCraftingPlan plan) {
        List<StoredEntry> materials = new ArrayList<>();
        plan.sourceState().resources.forEach((key, initialCount) -> {
            long finalCount = plan.finalState().resources.getOrDefault(key, 0L);
            if (initialCount > finalCount) {
                materials.add(new StoredEntry(key.displayStack(), initialCount - finalCount));
            }
        });
        return materials;
    }

    /**
     * Logs the last step's output, since the final step is what the plan produces. A plan without
     * steps, or a last step whose output resolves empty, logs nothing.
     */
    private void logPlannedCraftStart(class_3222 player, @Nullable DetailedCraftingPlan plan) {
        if (this.field_11863 == null || plan == null || plan.steps().isEmpty()) {
            return;
        }

        CraftingStep last = plan.steps().get(plan.steps().size() - 1);
        class_1799 output = class_1799.field_8037;

        if (last.crafting()) {
            class_8786<?> entry = this.field_11863.method_8433()
                    .method_8130(last.recipeId())
                    .orElse(null);

            if (entry != null && entry.comp_1933() instanceof class_3955 recipe) {
                output = recipe.method_8110(this.field_11863.method_30349()).method_7972();
            }
        } else {
            MachineRecipeDefinition definition = getMachineRecipe(last.machine(), last.recipeId());
            if (definition != null) {
                output = definition.displayOutput().method_7972();
            }
        }

        if (output.method_7960()) {
            return;
        }

        // Total output is the per-operation count times the step's operations. For example, 4 per
        // craft times 16 operations gives 64.
        long outputCount = saturatingMultiply(output.method_7947(), last.operations());
        logCraftStart(player, output.method_46651(1), outputCount, getPlanMaterials(plan));
    }

    private boolean reservePlanMaterials(class_3222 player, DetailedCraftingPlan plan) {
        // Only one reservation can exist at a time. A new plan is refused until the earlier
        // reserved materials are consumed or returned.
        if (!this.reservedContents.isEmpty()) {
            return false;
        }

        List<StoredEntry> materials = getPlanMaterials(plan);

        // First pass only checks. Every material must be covered by storage plus the player's
        // inventory before anything is taken, so a shortfall on any one of them leaves storage and
        // inventory untouched.
        for (StoredEntry material : materials) {
            StackKey key = new StackKey(material.stack());
            long available = this.contents.getOrDefault(key, 0L);
            for (class_1799 stack : player.method_31548().field_7547) {
                if (!stack.method_7960() && new StackKey(stack).equals(key)) {
                    available += stack.method_7947();
                }
            }

            if (available < material.count()) {
                return false;
            }
        }

        // Second pass takes storage first, then inventory stacks in slot order. For example,
        // needing 10 with 6 stored and inventory stacks of 3 and 4 takes all 6 stored, then 3,
        // then 1.
        for (StoredEntry material : materials) {
            StackKey key = new StackKey(material.stack());
            long remaining = material.count();
            long stored = this.contents.getOrDefault(key, 0L);
            long fromStorage = Math.min(stored, remaining);

            if (fromStorage > 0L) {
                // An emptied key is removed rather than left at zero, so contents never holds zero
                // counts.
                if (stored == fromStorage) {
                    this.contents.remove(key);
                } else {
                    this.contents.put(key, stored - fromStorage);
                }
                remaining -= fromStorage;
            }

            for (class_1799 stack : player.method_31548().field_7547) {
                if (remaining <= 0L) {
                    break;
                }

                if (stack.method_7960() || !new StackKey(stack).equals(key)) {
                    continue;
                }

                int used = (int) Math.min(remaining, stack.method_7947());
                stack.method_7934(used);
                remaining -= used;
            }

            // The full required count is reserved, whichever side supplied it.
            this.reservedContents.merge(key, material.count(), CompactStorageBlockEntity::saturatingCountAdd);
        }

        markContentsChanged();
        return true;
    }

    private static long saturatingCountAdd(long left, long right) {
        // Both counts are assumed non-negative. A sum past Long.MAX_VALUE is clamped to it instead
        // of wrapping to a negative count.
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    private void addReserved(class_1799 stack, long amount) {
        if (stack.method_7960() || amount <= 0L) {
            return;
        }

        this.reservedContents.merge(new StackKey(stack), amount, CompactStorageBlockEntity::saturatingCountAdd);
    }

    private boolean hasActiveJob() {
        return !this.craftingQueue.isEmpty() || !this.machineQueue.isEmpty();
    }

    private void returnReservedToStorage() {
        if (this.reservedContents.isEmpty()) {
            return;
        }

        // Each reserved count is merged back under its key's display stack, then the reservation
        // is cleared so a new plan can reserve.
        this.reservedContents.forEach((key, count) -> mergeLoadedContent(key.displayStack(), count));
        this.reservedContents.clear();
        markContentsChanged();
    }

    public class_2561 getCraftingPauseReason() {
        return this.craftingPauseReason;
    }

    public class_2561 getMachinePauseReason() {
        return this.machinePauseReason;
    }

    public LinkedGauge getLinkedGauge(@Nullable IntegratedMachine machine) {
        // Machines that are not linked multiblocks always get the empty gauge.
        if (machine == null || !machine.isLinkedMultiblock()) {
            return LinkedGauge.EMPTY;
        }

        class_2586 controller = getLinkedController(machine);
        if (machine.isAlloyForgery()) {
            return new LinkedGauge(
                    AlloyForgeryCompat.getStoredFuel(controller),
                    AlloyForgeryCompat.getFuelCapacity(controller),
                    2
            );
        }

        Tank tank = null;
        if (controller instanceof FluidReplicatorBlockEntity replicator) {
            tank = replicator.getTank();
        } else if (controller instanceof IndustrialGrinderBlockEntity grinder) {
            tank = grinder.getTank();
        } else if (controller instanceof IndustrialSawmillBlockEntity sawmill) {
            tank = sawmill.getTank();
        }

        // The amount is kept at 0 or more and the capacity at 1 or more, matching EMPTY's 0 of 1.
        // Kind 1 marks a tank, 2 alloy forgery fuel, and 0 no gauge.
        return tank == null
                ? LinkedGauge.EMPTY
                : new LinkedGauge(Math.max(0L, tank.getAmount()), Math.max(1L, tank.getCapacity()), 1);
    }

    public record LinkedGauge(long amount, long capacity, int kind) {
        private static final LinkedGauge EMPTY = new LinkedGauge(0L, 1L, 0);
    }

    private class_2561 stoppedReason(String key, @Nullable IntegratedMachine machine) {
        // A null machine names the workbench tab as the place that stopped.
        class_2561 location = machine == null
                ? class_2561.method_43471("gui.ozzz_digital_storage.workbench_tab")
                : class_2561.method_43471("tooltip.ozzz_digital_storage.integrated_machine." + machine.id());
        return class_2561.method_43469(key, location);
    }

    private class_2561 fluidStoppedReason(IntegratedMachine machine, MachineRecipeDefinition definition) {
        if (definition.sourceRecipe() instanceof RebornFluidRecipe fluidRecipe) {
            class_3611 fluid = fluidRecipe.getFluidInstance().getFluid();
            class_1792 bucket = fluid.method_15774();
            // When the fluid's bucket item is field_8162, the message names the fluid by its
            // registry id instead of a bucket name.
            class_2561 fluidName = bucket == class_1802.field_8162
                    ? class_2561.method_43470(class_7923.field_41173.method_10221(fluid).toString())
                    : bucket.method_7848();

            return class_2561.method_43469(
                    "message.ozzz_digital_storage.job_no_fluid",
                    fluidName,
                    class_2561.method_43471("tooltip.ozzz_digital_storage.integrated_machine." + machine.id())
            );
        }

        return stoppedReason("message.ozzz_digital_storage.job_machine_invalid", machine);
    }

    private void pauseCrafting(class_3222 player, class_2561 reason) {
        this.craftingPauseReason = reason;
        this.craftingHealthyTicks = 0;
        String message = reason.getString();

        // The same message text is announced at most once per 6000 ticks. A different reason is
        // announced at once and restarts the window.
        if (message.equals(this.lastCraftingPauseNotification)
                && this.ticks - this.lastCraftingPauseNotificationTick < 20L * 60L * 5L) {
            return;
        }

        this.lastCraftingPauseNotification = message;
        this.lastCraftingPauseNotificationTick = this.ticks;
        notifyPlayerAboutPause(player, reason);
    }

    private void pauseMachine(class_3222 player, class_2561 reason) {
        this.machinePauseReason = reason;
        this.machineHealthyTicks = 0;
        String message = reason.getString();

        if (message.equals(this.lastMachinePauseNotification)
                && this.ticks - this.lastMachinePauseNotificationTick < 20L * 60L * 5L) {
            return;
        }

        this.lastMachinePauseNotification = message;
        this.lastMachinePauseNotificationTick = this.ticks;
        notifyPlayerAboutPause(player, reason);
    }

    private void resumeCrafting() {
        this.craftingPauseReason = class_2561.method_43473();
        // After 200 consecutive unpaused ticks, the remembered message is forgotten, so a
        // recurrence of the same reason is announced again immediately. Any pause in between
        // resets the count.
        if (++this.craftingHealthyTicks >= 20 * 10) {
            this.lastCraftingPauseNotification = "";
        }
    }

    private void resumeMachine() {
        this.machinePauseReason = class_2561.method_43473();
        if (++this.machineHealthyTicks >= 20 * 10) {
            this.lastMachinePauseNotification = "";
        }
    }

    private void resetCraftingPauseNotification() {
        this.craftingPauseReason = class_2561.method_43473();
        this.lastCraftingPauseNotification = "";
        this.craftingHealthyTicks = 0;
    }

    private void resetMachinePauseNotification() {
        this.machinePauseReason = class_2561.method_43473();
        this.lastMachinePauseNotification = "";
        this.machineHealthyTicks = 0;
    }

    private static void notifyPlayerAboutPause(class_3222 player, class_2561 reason) {
        player.method_7353(reason, false);
        player.method_17356(class_3417.field_14793.comp_349(), class_3419.field_15250, 1F, 0.75F);
    }

    public class_1799 getCurrentCraftingOutput() {
        if (this.field_11863 == null || this.craftingQueue.isEmpty()) {
            return class_1799.field_8037;
        }

        // The head of the queue is the step being worked on now.
        return getCraftingStepOutput(this.craftingQueue.peekFirst());
    }

    public class_1799 getCraftingTargetOutput() {
        if (this.field_11863 == null || this.craftingQueue.isEmpty()) {
            return class_1799.field_8037;
        }

        // The tail of the queue is the plan's final step, whose output is the job's target.
        return getCraftingStepOutput(this.craftingQueue.peekLast());
    }

    private class_1799 getCraftingStepOutput(CraftingStep step) {
        if (this.field_11863 == null || step == null) {
            return class_1799.field_8037;
        }

        if (step.crafting()) {
            class_8786<?> entry = this.field_11863.method_8433()
                    .method_8130(step.recipeId())
                    .orElse(null);

            if (entry != null && entry.comp_1933() instanceof class_3955 recipe) {
                return recipe.method_8110(this.field_11863.method_30349()).method_7972();
            }

            return class_1799.field_8037;
        }

        MachineRecipeDefinition definition = getMachineRecipe(step.machine(), step.recipeId());
        return definition == null ? class_1799.field_8037 : definition.displayOutput().method_7972();
    }

    public List<StoredEntry> getRemainingCraftingSteps() {
        return getRemainingQueueSteps(this.craftingQueue);
    }

    public long getRemainingCraftingTicks() {
        return estimateQueueTicks(this.craftingQueue, this.craftingProgress);
    }

    @Nullable
    public IntegratedMachine getCurrentCraftingMachine() {
        return this.craftingQueue.isEmpty() ? null : this.craftingQueue.peekFirst().machine();
    }

    public List<MachineRecipeView> getMachineRecipes(class_3222 player, IntegratedMachine machine) {
        if (!isMachineOperational(machine) || this.field_11863 == null) {
            return List.of();
        }

        if (machine == IntegratedMachine.RECYCLER) {
            LinkedHashMap<class_2960, MachineRecipeView> recyclable = new LinkedHashMap<>();

            this.contents.forEach((key, count) -> {
                class_1799 stack = key.displayStack();
                if (count <= 0L || !RecyclerBlockEntity.canRecycle(stack)) {
                    return;
                }

                class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
                // Entries are keyed by item id and the first stored variant wins, so differing
                // stacks of the same item collapse into one row. Counts above 1,000,000 are capped
                // to that value to fit the int field.
                recyclable.putIfAbsent(itemId, new MachineRecipeView(
                        itemId,
                        stack.method_46651(1),
                        (int) Math.min(1_000_000L, count)
                ));
            });

            return recyclable.values().stream()
                    .sorted(Comparator.comparing(view -> view.output().method_7964().getString(), String.CASE_INSENSITIVE_ORDER))
                    .toList();
        }

        RecursiveCraftingPlanner planner = new RecursiveCraftingPlanner(player);
        LinkedHashMap<StackKey, MachineRecipeView> result = new LinkedHashMap<>();

        for (class_2960 recipeId : getMachineRecipeIds(machine)) {
            MachineRecipeDefinition definition = getMachineRecipe(machine, recipeId);
            if (definition == null || !canRunLinkedRecipe(machine, definition) || !planner.canProduceMachineQuickly(machine, recipeId)) {
                continue;
            }

            // A recipe with no separate output list is represented by its display output.
            List<class_1799> outputs = definition.outputs().isEmpty()
                    ? List.of(definition.displayOutput().method_7972())
                    : definition.outputs();
            Set<StackKey> indexedOutputs = new HashSet<>();

            for (class_1799 recipeOutput : outputs) {
                class_1799 output = recipeOutput.method_7972();
                StackKey outputKey = new StackKey(output);
                // Each output key is handled once per recipe, so a recipe listing the same output
                // twice cannot compete with itself.
                if (output.method_7960() || !indexedOutputs.add(outputKey)) {
                    continue;
                }

                MachineRecipeView current = result.get(outputKey);
                PreferredRecipe preferred = this.recipePreferences.get(preferenceKey(output));
                boolean candidatePreferred = preferred != null
                        && preferred.machine() == machine
                        && preferred.recipeId().equals(recipeId);
                boolean currentPreferred = current != null
                        && preferred != null
                        && preferred.machine() == machine
                        && preferred.recipeId().equals(current.recipeId());

                // The preferred recipe for this output always replaces an existing entry. Once the
                // preferred one is stored it is kept. Otherwise the lower quick production cost
                // wins.
                if (current != null
                        && !candidatePreferred
                        && (currentPreferred || !isBetterAutomaticMachineRecipe(planner, machine, recipeId, current.recipeId()))) {
                    continue;
                }

                // Non-recycler views carry -1 as maxCrafts.
                result.put(outputKey, new MachineRecipeView(recipeId, output, -1));
            }
        }

        return result.values().stream()
                .sorted(Comparator.comparing(view -> view.output().method_7964().getString(), String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private boolean isBetterAutomaticMachineRecipe(RecursiveCraftingPlanner planner, IntegratedMachine machine,
                                                   class_2960 candidateId, class_2960 currentId) {
        int candidateCost = planner.quickProductionCost(machine, candidateId);
        int currentCost = planner.quickProductionCost(machine, currentId);
        if (candidateCost != currentCost) {
            return candidateCost < currentCost;
        }

        // Equal costs are settled by the lexicographically smaller recipe id, so the choice does
        // not depend on iteration order.
        return candidateId.toString().compareTo(currentId.toString()) < 0;
    }

    public List<RecipePreferenceView> getRecipePreferenceViews() {
        if (this.field_11863 == null) {
            return List.of();
        }

        LinkedHashMap<String, ArrayList<RecipePreferenceOption>> grouped = new LinkedHashMap<>();

        if (this.hasWorkbench) {
            for (class_8786<class_3955> entry : this.field_11863.method_8433().method_30027(class_3956.field_17545)) {
                class_1799 output = entry.comp_1933().method_8110(this.field_11863.method_30349());
                // Crafting recipes with an empty output or no ingredients get no preference
                // option.
                if (output.method_7960() || entry.comp_1933().method_8117().isEmpty()) {
                    continue;
                }

                addPreferenceOption(
                        grouped,
                        output,
                        null,
                        entry.comp_1932(),
                        craftingDisplayInputs(entry.comp_1933()),
                        List.of(output.method_7972())
                );
            }
        }

        for (IntegratedMachine machine : IntegratedMachine.values()) {
            // The recycler never appears among preferences, and neither do machines that are
            // absent or not available.
            if (machine == IntegratedMachine.RECYCLER || !hasMachine(machine) || !machine.isAvailable()) {
                continue;
            }

            for (class_2960 recipeId : getMachineRecipeIds(machine)) {
                MachineRecipeDefinition definition = getMachineRecipe(machine, recipeId);
                if (definition == null) {
                    continue;
                }

                List<class_1799> outputs = definition.outputs().isEmpty()
                        ? List.of(definition.displayOutput().method_7972())
                        : definition.outputs().stream().map(class_1799::method_7972).toList();
                Set<String> indexedOutputs = new HashSet<>();

                for (class_1799 output : outputs) {
                    if (output.method_7960() || !indexedOutputs.add(preferenceKey(output))) {
                        continue;
                    }

                    addPreferenceOption(
                            grouped,
                            output,
                            machine,
                            recipeId,
                            machineDisplayInputs(definition),
                            outputs
                    );
                }
            }
        }

        return grouped.entrySet().stream()
                .map(entry -> createPreferenceView(entry.getKey(), entry.getValue()))
                .sorted(Comparator.comparing(view -> view.output().method_7964().getString(), String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private RecipePreferenceView createPreferenceView(String outputKey, ArrayList<RecipePreferenceOption> recipes) {
        // The row's display output is taken from the first grouped option.
        class_1799 output = recipes.get(0).output().method_7972();
        PreferredRecipe selected = this.recipePreferences.get(outputKey);
        ArrayList<RecipePreferenceOption> options = new ArrayList<>(recipes.size() + 1);
        // Every row starts with a synthetic source option that has no machine and no inputs. It is
        // marked selected only when the stored preference for this output key is
        // SOURCE_RECIPE_PREFERENCE.
        options.add(new RecipePreferenceOption(
                SOURCE_RECIPE_PREFERENCE,
                null,
                output.method_7972(),
                selected != null && selected.recipeId().equals(SOURCE_RECIPE_PREFERENCE),
                true,
                List.of(),
                List.of(output.method_7972())
        ));
        options.addAll(recipes);
        return new RecipePreferenceView(outputKey, output, List.copyOf(options));
    }

    public record MachineRecipeView(class_2960 recipeId, class_1799 output, int maxCrafts) {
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
            return this.machine;
        }
    }

    public record RecipePreferenceView(String outputKey, class_1799 output, List<RecipePreferenceOption> options) {
    }

    private record DetailedCraftingPlan(List<CraftingStep> steps, PlannerState finalState, PlannerState sourceState) {
    }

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
                && planner.createMachinePlan(machine, recipeId, 1, PLANNING_WORK_LIMIT) == null) {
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
                && planner.createMachinePlan(machine, recipeId, high, PLANNING_WORK_LIMIT) != null) {
            low = high;
            high = Math.min(1_000_000, high * 2);
        }

        // The doubling loop stops at the cap without testing it, so the cap is tested here.
        if (high == 1_000_000
                && planner.createMachinePlan(machine, recipeId, high, PLANNING_WORK_LIMIT) != null) {
            return new CraftingLimit(high, List.of(), List.of());
        }

        // Binary search keeps low feasible and high infeasible until they are adjacent.
        while (low + 1 < high) {
            int middle = low + (high - low) / 2;
            if (planner.createMachinePlan(machine, recipeId, middle, PLANNING_WORK_LIMIT) != null) {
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
                && planner.createMachinePlan(machine, recipeId, directMaximum, PLANNING_WORK_LIMIT) == null) {
            directMaximum = 0;
        }
        if (directMaximum == 0
                && planner.createMachinePlan(machine, recipeId, 1, PLANNING_WORK_LIMIT) == null) {
            MissingExplanation explanation = planner.explainMissing(machine, recipeId);
            return new CraftingLimit(0, explanation.missing(), explanation.materials());
        }

        int low = Math.max(1, directMaximum);
        int high = low >= 500_000
                ? 1_000_000
                : Math.max(2, low * 2);
        while (high < 1_000_000
                && planner.createMachinePlan(machine, recipeId, high, PLANNING_WORK_LIMIT) != null) {
            low = high;
            high = Math.min(1_000_000, high * 2);
        }
        if (high == 1_000_000
                && planner.createMachinePlan(machine, recipeId, high, PLANNING_WORK_LIMIT) != null) {
            return new CraftingLimit(high, List.of(), List.of());
        }
        while (low + 1 < high) {
            int middle = low + (high - low) / 2;
            if (planner.createMachinePlan(machine, recipeId, middle, PLANNING_WORK_LIMIT) != null) {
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
                            && state.consume(ingredient::method_8093, operations) != 0) {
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
                            PLANNING_WORK_LIMIT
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
	/**
	 * Raw fluid amount used for one cell. It is compared with getRawValue() and subtracted through
	 * FluidValue.fromRaw.
	 */
	private static final int FLUID_CELL_DROPLETS = 81_000;

	private record CraftingPlan(List<CraftingSource> sources, int[] assignments) {
	}

	public record StoredFluid(FluidVariant variant, long amount) {
	}

	/**
	 * Gives one entry per output per step, with amount = output count × operations. Entries are
	 * not merged across steps. Recycler outputs show amount 0. Steps with no outputs use
	 * displayOutput with amount = operations.
	 */
	private List<StoredEntry> getRemainingQueueSteps(ArrayDeque<CraftingStep> queue) {
		if (field_11863 == null || queue.isEmpty()) {
			return List.of();
		}
		List<StoredEntry> result = new ArrayList<>();
		for (CraftingStep step : queue) {
			if (step.crafting()) {
				class_8786<?> entry = field_11863.method_8433().method_8130(step.recipeId()).orElse(null);
				if (entry != null && entry.comp_1933() instanceof class_3955 recipe) {
					class_1799 output = recipe.method_8110(field_11863.method_30349()).method_7972();
					if (!output.method_7960()) {
						result.add(new StoredEntry(output.method_46651(1), (long) output.method_7947() * step.operations()));
					}
				}
				continue;
			}
			MachineRecipeDefinition definition = getMachineRecipe(step.machine(), step.recipeId());
			if (definition == null) {
				continue;
			}
			// Recycler output is random, so no amount is shown
			if (step.machine() == IntegratedMachine.RECYCLER) {
				if (!definition.outputs().isEmpty()) {
					result.add(new StoredEntry(definition.outputs().get(0).method_46651(1), 0));
				}
				continue;
			}
			if (definition.outputs().isEmpty()) {
				class_1799 display = definition.displayOutput();
				if (!display.method_7960()) {
					result.add(new StoredEntry(display.method_46651(1), step.operations()));
				}
				continue;
			}
			for (class_1799 output : definition.outputs()) {
				result.add(new StoredEntry(output.method_46651(1), (long) output.method_7947() * step.operations()));
			}
		}
		return List.copyOf(result);
	}

	@Nullable
	public IntegratedMachine getCurrentMachineStepMachine() {
		return machineQueue.isEmpty() ? null : machineQueue.peekFirst().machine();
	}

	public int getMachineProgress() {
		return machineProgress;
	}

	public int getMachineNeededTicks() {
		return machineNeededTicks;
	}

	public int getMachineRemaining() {
		return machineRemaining;
	}

	public boolean isMachineCrafting() {
		return !machineQueue.isEmpty();
	}

	private void tickMachine() {
		if (machineQueue.isEmpty() || field_11863 == null || activeMachinePlayer == null || field_11863.method_8503() == null) {
			return;
		}
		// The job belongs to the player who started it. While that player is not found, the queue
		// does not advance.
		class_3222 player = field_11863.method_8503().method_3760().method_14602(activeMachinePlayer);
		if (player == null) {
			return;
		}
		CraftingStep step = machineQueue.peekFirst();
		if (step.crafting()) {
			class_8786<?> entry = field_11863.method_8433().method_8130(step.recipeId()).orElse(null);
			if (entry == null || !(entry.comp_1933() instanceof class_3955 recipe)) {
				pauseMachine(player, stoppedReason("message.ozzz_digital_storage.job_recipe_missing", step.machine()));
				clearMachineJob();
				StorageNetworking.sendMachineStatusToViewers(this);
				return;
			}
			// Recomputed every tick, so a change to workbench speed applies to a craft already in
			// progress.
			machineNeededTicks = getWorkbenchCraftTicks();
			CraftingPlan plan = null;
			// Inputs are only checked on the last tick of the craft
			if (machineProgress + 1 >= machineNeededTicks) {
				plan = createCraftingPlan(recipe, player);
				if (plan == null) {
					pauseMachine(player, stoppedReason("message.ozzz_digital_storage.job_no_inputs", null));
					machineProgress = machineNeededTicks - 1;
					return;
				}
			}
			long workbenchEnergy = getWorkbenchEnergyCostForTick(machineProgress);
			if (energyStorage.amount < workbenchEnergy) {
				pauseMachine(player, stoppedReason("message.ozzz_digital_storage.job_no_energy", null));
				return;
			}
			energyStorage.amount -= workbenchEnergy;
			machineProgress++;
			if (machineProgress < machineNeededTicks) {
				resumeMachine();
				method_5431();
				return;
			}
			resumeMachine();
			class_1799 output = recipe.method_8110(field_11863.method_30349()).method_7972();
			output.method_54466(field_11863);
			consumeCraftingPlan(plan, player);
			addReserved(output, output.method_7947());
		} else {
			MachineRecipeDefinition definition = getMachineRecipe(step.machine(), step.recipeId());
			if (definition == null) {
				pauseMachine(player, stoppedReason("message.ozzz_digital_storage.job_recipe_missing", step.machine()));
				clearMachineJob();
				StorageNetworking.sendMachineStatusToViewers(this);
				return;
			}
			if (!ensureLinkedRecipeFluid(step.machine(), definition, player)) {
				pauseMachine(player, fluidStoppedReason(step.machine(), definition));
				return;
			}
			makeRoomForReplicator(step.machine(), definition);
			if (!canRunLinkedRecipe(step.machine(), definition)) {
				pauseMachine(player, stoppedReason("message.ozzz_digital_storage.job_machine_invalid", step.machine()));
				return;
			}
			machineNeededTicks = adjustedMachineTime(step.machine(), definition.time());
			long energyPerTick = adjustedMachinePower(step.machine(), definition.power());
			// Inputs and output room are checked every tick but only used on the final tick. A job
			// can pause mid-way if storage changes.
			if (!hasMachineInputs(definition.ingredients(), player)) {
				pauseMachine(player, stoppedReason("message.ozzz_digital_storage.job_no_inputs", step.machine()));
				return;
			}
			if (!canFitMachineOutputs(definition.outputs())) {
				pauseMachine(player, stoppedReason("message.ozzz_digital_storage.job_storage_full", step.machine()));
				return;
			}
			if (!useMachineEnergy(step.machine(), definition, energyPerTick, machineProgress)) {
				pauseMachine(player, stoppedReason(step.machine().isAlloyForgery()
					? "message.ozzz_digital_storage.job_no_fuel"
					: "message.ozzz_digital_storage.job_no_energy", step.machine()));
				return;
			}
			resumeMachine();
			machineProgress++;
			if (machineProgress < machineNeededTicks) {
				method_5431();
				return;
			}
			// Outputs are prepared before the recycler roll. A chance of 1 or less always
			// produces; otherwise output happens only when the roll equals 1.
			List<class_1799> outputs = prepareMachineOutputs(definition.outputs(), player);
			if (step.machine() == IntegratedMachine.RECYCLER) {
				int chance = Math.max(1, TechRebornConfig.recyclerChance);
				boolean produced = chance <= 1 || field_11863.field_9229.method_43048(chance) == 1;
				if (!produced) {
					outputs = List.of();
				}
			}
			// Linked finish and input consumption happen only on the final tick. If either fails,
			// progress is held at needed-1 so the final tick is retried without redoing earlier
			// ticks.
			if (!finishLinkedRecipe(step.machine(), definition)) {
				pauseMachine(player, stoppedReason("message.ozzz_digital_storage.job_machine_invalid", step.machine()));
				machineProgress = machineNeededTicks - 1;
				return;
			}
			if (!consumeMachineInputs(definition.ingredients(), player)) {
				pauseMachine(player, stoppedReason("message.ozzz_digital_storage.job_no_inputs", step.machine()));
				machineProgress = machineNeededTicks - 1;
				return;
			}
			for (class_1799 output : outputs) {
				addReserved(output, output.method_7947());
			}
		}
		// One operation is done. The head step is put back at the front with one fewer operation,
		// so the same recipe finishes all its operations before later steps start.
		// machineRemaining counts operations, not steps.
		machineProgress = 0;
		machineRemaining--;
		machineQueue.removeFirst();
		if (step.operations() > 1) {
			machineQueue.addFirst(new CraftingStep(step.machine(), step.recipeId(), step.operations() - 1));
		}
		// The flags are copied to locals and cleared before the transfers run. Reserved outputs
		// are returned first, because the cell transfers only look for empty cells in contents.
		if (machineQueue.isEmpty()) {
			boolean fillCell = fillReplicatorCellAfterQueue;
			FluidVariant pipedCellFluid = fillPipedFluidCellAfterQueue;
			fillReplicatorCellAfterQueue = false;
			fillPipedFluidCellAfterQueue = null;
			activeMachinePlayer = null;
			machineRemaining = 0;
			machineNeededTicks = 0;
			machineProgress = 0;
			returnReservedToStorage();
			if (fillCell) {
				transferReplicatorFluidToCell(player, true);
			}
			if (pipedCellFluid != null) {
				transferPipedFluidToCell(player, pipedCellFluid, true);
			}
		}
		method_5431();
		StorageNetworking.sendMachineStatusToViewers(this);
	}

	public boolean requestReplicatorCell(class_3222 player) {
		if (constructionJob != null) {
			return false;
		}
		if (field_11863 == null || !isMachineOperational(IntegratedMachine.FLUID_REPLICATOR) || !machineQueue.isEmpty() || !craftingQueue.isEmpty()) {
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_busy"), true);
			return false;
		}
		// An empty cell already stored is filled at once. Otherwise one is crafted, and
		// fillReplicatorCellAfterQueue fills it when the queue drains.
		if (transferReplicatorFluidToCell(player, false)) {
			return true;
		}
		class_2586 controller = getLinkedController(IntegratedMachine.FLUID_REPLICATOR);
		if (!(controller instanceof FluidReplicatorBlockEntity replicator) || replicator.getTank().isEmpty()
			|| replicator.getTank().getFluidAmount().getRawValue() < FLUID_CELL_DROPLETS) {
			return false;
		}
		// Without a workbench the crafting-table cell recipe cannot be queued.
		if (!hasWorkbench) {
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_no_empty_cell"), true);
			return false;
		}
		class_1799 filled = DynamicCellItem.getCellWithFluid(replicator.getTank().getFluid(), 1);
		StackKey emptyKey = new StackKey(DynamicCellItem.getEmptyCell(1));
		StackKey filledKey = new StackKey(filled);
		// Both the empty cell and the filled cell may need their own type slot. Example: with
		// neither stored and 9 of 10 types used, newTypes is 2 and the request is refused.
		int newTypes = (contents.containsKey(emptyKey) ? 0 : 1) + (contents.containsKey(filledKey) ? 0 : 1);
		if (contents.size() + newTypes > getMaxTypes()) {
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_no_type_space"), true);
			return false;
		}
		class_2960 cellRecipe = new class_2960("techreborn", "crafting_table/cell");
		DetailedCraftingPlan plan = new RecursiveCraftingPlanner(player).createDetailedPlan(cellRecipe, 1, PLANNING_WORK_LIMIT);
		List<CraftingStep> steps = plan == null ? null : plan.steps();
		if (steps == null || steps.isEmpty() || !reservePlanMaterials(player, plan)) {
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_no_empty_cell"), true);
			return false;
		}
		machineQueue.addAll(steps);
		activeMachinePlayer = player.method_5667();
		machineRemaining = steps.stream().mapToInt(CraftingStep::operations).sum();
		machineNeededTicks = 0;
		machineProgress = 0;
		fillReplicatorCellAfterQueue = true;
		method_5431();
		player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_crafting_cell"), true);
		return true;
	}

	public List<StoredFluid> getStoredFluids() {
		// Sorted by fluid id, so the order does not depend on insertion order.
		return pipedFluids.entrySet().stream()
			.filter(entry -> !entry.getKey().isBlank() && entry.getValue() > 0)
			.map(entry -> new StoredFluid(entry.getKey(), entry.getValue()))
			.sorted(Comparator.comparing(entry -> class_7923.field_41173.method_10221(entry.variant().getFluid()).toString()))
			.toList();
	}

	public boolean requestPipedFluidCell(class_3222 player, FluidVariant requested) {
		if (constructionJob != null) {
			return false;
		}
		if (requested == null || requested.isBlank() || field_11863 == null || !machineQueue.isEmpty() || !craftingQueue.isEmpty()
			|| getStoredFluidAmount(requested) < FLUID_CELL_DROPLETS) {
			return false;
		}
		if (transferPipedFluidToCell(player, requested, false)) {
			return true;
		}
		// A stored empty cell was refused for type space, which another crafted cell cannot fix.
		if (contents.keySet().stream().map(StackKey::displayStack)
			.anyMatch(stack -> stack.method_31574(TRContent.CELL) && TRContent.CELL.getFluid(stack) == class_3612.field_15906)) {
			return false;
		}
		if (!hasWorkbench) {
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_no_empty_cell"), true);
			return false;
		}
		class_2960 cellRecipe = new class_2960("techreborn", "crafting_table/cell");
		RecursiveCraftingPlanner planner = new RecursiveCraftingPlanner(player);
		DetailedCraftingPlan plan = planner.createDetailedPlan(cellRecipe, 1, PLANNING_WORK_LIMIT);
		if (plan == null || plan.steps().isEmpty() || !reservePlanMaterials(player, plan)) {
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_no_empty_cell"), true);
			return false;
		}
		machineQueue.addAll(plan.steps());
		activeMachinePlayer = player.method_5667();
		machineRemaining = plan.steps().stream().mapToInt(CraftingStep::operations).sum();
		machineNeededTicks = 0;
		machineProgress = 0;
		fillPipedFluidCellAfterQueue = requested;
		method_5431();
		player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_crafting_cell"), true);
		return true;
	}

	/**
	 * Keys are unique, so this returns the one matching amount, or 0 if there is none.
	 */
	private long getStoredFluidAmount(FluidVariant requested) {
		return pipedFluids.entrySet().stream()
			.filter(entry -> entry.getKey().equals(requested))
			.mapToLong(Map.Entry::getValue)
			.sum();
	}

	private boolean transferPipedFluidToCell(class_3222 player, FluidVariant requested, boolean afterCraft) {
		if (getStoredFluidAmount(requested) < FLUID_CELL_DROPLETS) {
			return false;
		}
		StackKey emptyKey = null;
		long emptyCount = 0;
		for (Map.Entry<StackKey, Long> entry : contents.entrySet()) {
			class_1799 stack = entry.getKey().displayStack();
			if (stack.method_31574(TRContent.CELL) && TRContent.CELL.getFluid(stack) == class_3612.field_15906) {
				emptyKey = entry.getKey();
				emptyCount = entry.getValue();
				break;
			}
		}
		if (emptyKey == null) {
			if (afterCraft) {
				player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_no_empty_cell"), true);
			}
			return false;
		}
		class_1799 filled = DynamicCellItem.getCellWithFluid(requested.getFluid(), 1);
		StackKey filledKey = new StackKey(filled);
		// A new filled-cell type is refused at the type limit only while more than one empty cell
		// remains. Using the last empty cell frees its slot. Example: 10 of 10 types with 1 empty
		// cell works; with 2 empty cells it is refused.
		if (!contents.containsKey(filledKey) && contents.size() >= getMaxTypes() && emptyCount > 1) {
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_no_type_space"), true);
			return false;
		}
		if (emptyCount == 1) {
			contents.remove(emptyKey);
		} else {
			contents.put(emptyKey, emptyCount - 1);
		}
		long remaining = getStoredFluidAmount(requested) - FLUID_CELL_DROPLETS;
		if (remaining <= 0) {
			pipedFluids.remove(requested);
		} else {
			pipedFluids.put(requested, remaining);
		}
		insertProducedItem(filled, 1);
		markContentsChanged();
		return true;
	}

	private boolean transferReplicatorFluidToCell(class_3222 player, boolean afterCraft) {
		class_2586 controller = getLinkedController(IntegratedMachine.FLUID_REPLICATOR);
		if (!(controller instanceof FluidReplicatorBlockEntity replicator)
			|| !IntegratedMachine.FLUID_REPLICATOR.isControllerOperational(controller)) {
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_invalid"), true);
			return false;
		}
		Tank tank = replicator.getTank();
		if (tank.isEmpty() || tank.getFluidAmount().getRawValue() < FLUID_CELL_DROPLETS) {
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_not_enough_fluid"), true);
			return false;
		}
		StackKey emptyKey = null;
		long emptyCount = 0;
		for (Map.Entry<StackKey, Long> entry : contents.entrySet()) {
			class_1799 stack = entry.getKey().displayStack();
			if (stack.method_31574(TRContent.CELL) && TRContent.CELL.getFluid(stack) == class_3612.field_15906) {
				emptyKey = entry.getKey();
				emptyCount = entry.getValue();
				break;
			}
		}
		if (emptyKey == null) {
			// The silent false on the first attempt lets requestReplicatorCell fall back to
			// crafting a cell.
			if (!afterCraft) {
				return false;
			}
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_no_empty_cell"), true);
			return false;
		}
		class_1799 filled = DynamicCellItem.getCellWithFluid(tank.getFluid(), 1);
		StackKey filledKey = new StackKey(filled);
		if (!contents.containsKey(filledKey) && contents.size() >= getMaxTypes() && emptyCount > 1) {
			player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.replicator_no_type_space"), true);
			return false;
		}
		if (emptyCount == 1) {
			contents.remove(emptyKey);
		} else {
			contents.put(emptyKey, emptyCount - 1);
		}
		tank.getFluidInstance().subtractAmount(FluidValue.fromRaw(FLUID_CELL_DROPLETS));
		// When the tank reaches zero it is set to the empty fluid, so no fluid type stays at
		// amount 0.
		if (tank.getFluidAmount().getRawValue() <= 0) {
			tank.setFluid(class_3612.field_15906);
		}
		insertProducedItem(filled, 1);
		controller.method_5431();
		method_5431();
		player.method_7353(class_2561.method_43469("message.ozzz_digital_storage.replicator_cell_filled", filled.method_7964()), true);
		return true;
	}

	private int adjustedMachineTime(IntegratedMachine machine, int baseTime) {
		if (machine != null && machine.isLinkedMultiblock() && getLinkedController(machine) instanceof MachineBaseBlockEntity controller) {
			// Multiblocks use the controller's speed multiplier. Otherwise overclocker speed is
			// capped at 0.975 and the time is never below 1 tick. Example: base 200 with speed
			// 0.975 gives 5 ticks.
			return Math.max(1, (int) (baseTime * (1.0 - controller.getSpeedMultiplier())));
		}
		int overclockers = countMachineUpgrade(machine, TRContent.Upgrades.OVERCLOCKER.item);
		double speed = Math.min(0.975, overclockers * TechRebornConfig.overclockerSpeed);
		return Math.max(1, (int) (baseTime * (1.0 - speed)));
	}

	private long adjustedMachinePower(IntegratedMachine machine, int basePower) {
		if (machine != null && machine.isLinkedMultiblock() && getLinkedController(machine) instanceof MachineBaseBlockEntity controller) {
			return Math.max(1, (long) (Math.abs((long) basePower) * controller.getPowerMultiplier()));
		}
		int overclockers = countMachineUpgrade(machine, TRContent.Upgrades.OVERCLOCKER.item);
		// Power grows by a factor for each overclocker. Example: base 10, overclockerPower 0.75, 2
		// overclockers gives 10 × 3.0625 = 30.
		return Math.max(1, (long) (basePower * Math.pow(1.0 + TechRebornConfig.overclockerPower, overclockers)));
	}

	// Drains the replicator tank into stored empty cells until the recipe can run (at most 16 cells)
	private void makeRoomForReplicator(IntegratedMachine machine, MachineRecipeDefinition definition) {
		if (machine != IntegratedMachine.FLUID_REPLICATOR || canRunLinkedRecipe(machine, definition)) {
			return;
		}
		class_2586 controller = getLinkedController(machine);
		if (!(controller instanceof FluidReplicatorBlockEntity replicator)
			|| !machine.isControllerOperational(controller)) {
			return;
		}
		Tank tank = replicator.getTank();
		// At most 16 cells per tick. The loop also stops once no cell can be filled.
		for (int i = 0; i < 16 && !canRunLinkedRecipe(machine, definition); i++) {
			if (!fillExistingCellFromTank(tank)) {
				break;
			}
			controller.method_5431();
		}
	}

	private boolean fillExistingCellFromTank(Tank tank) {
		if (tank.isEmpty() || tank.getFluidAmount().getRawValue() < FLUID_CELL_DROPLETS) {
			return false;
		}
		StackKey empty = null;
		for (Map.Entry<StackKey, Long> entry : contents.entrySet()) {
			class_1799 stack = entry.getKey().displayStack();
			if (entry.getValue() > 0 && stack.method_31574(TRContent.CELL) && TRContent.CELL.getFluid(stack) == class_3612.field_15906) {
				empty = entry.getKey();
				break;
			}
		}
		if (empty == null) {
			return false;
		}
		class_1799 filled = DynamicCellItem.getCellWithFluid(tank.getFluid(), 1);
		// The filled cell joins an equivalent stored key when one exists, so no extra type is
		// used.
		StackKey output = findEquivalentStorageKey(filled);
		long outputCount = contents.getOrDefault(output, 0L);
		long emptyCount = contents.get(empty);
		// The Long.MAX_VALUE guard keeps outputCount + 1 from overflowing. The type rule is the
		// same as in the cell transfers: using the last empty cell frees the slot the filled cell
		// needs.
		if (outputCount == Long.MAX_VALUE || (!contents.containsKey(output) && contents.size() >= getMaxTypes() && emptyCount > 1)) {
			return false;
		}
		if (emptyCount == 1) {
			contents.remove(empty);
		} else {
			contents.put(empty, emptyCount - 1);
		}
		contents.put(output, outputCount + 1);
		tank.getFluidInstance().subtractAmount(FluidValue.fromRaw(FLUID_CELL_DROPLETS));
		if (tank.getFluidAmount().getRawValue() <= 0) {
			tank.setFluid(class_3612.field_15906);
		}
		markContentsChanged();
		return true;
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
    private record CraftingSource(StackKey key, int playerSlot, class_1799 stack, long count) {}

    private boolean canFitMachineOutputs(List<class_1799> outputs) {
        // Construction jobs skip the type-limit check.
        if (constructionJob != null) {
            return true;
        }
        // A set is used so that two outputs of the same new type count once against the type
        // limit.
        Set<StackKey> newTypes = new HashSet<>();
        for (class_1799 output : outputs) {
            StackKey key = findEquivalentStorageKey(output);
            // Storage is searched by equivalent key, but the reserved pool only by exact key.
            if (!contents.containsKey(key) && !reservedContents.containsKey(new StackKey(output))) {
                newTypes.add(key);
            }
        }
        return contents.size() + newTypes.size() <= getMaxTypes();
    }

    private boolean consumeMachineInputs(List<MachineIngredient> ingredients, class_3222 player) {
        if (!hasMachineInputs(ingredients, player)) {
            return false;
        }
        // While a job is active, inputs come only from the reserved pool and the player inventory
        // is skipped.
        Map<StackKey, Long> sourceMap = hasActiveJob() ? reservedContents : contents;
        for (MachineIngredient ingredient : ingredients) {
            long remaining = ingredient.count();
            Iterator<Map.Entry<StackKey, Long>> iterator = sourceMap.entrySet().iterator();
            while (iterator.hasNext() && remaining > 0L) {
                Map.Entry<StackKey, Long> entry = iterator.next();
                if (!ingredient.test().test(entry.getKey().displayStack())) {
                    continue;
                }
                long used = Math.min(remaining, entry.getValue());
                remaining -= used;
                // A drained entry is removed, not left at zero, because the map size is what
                // counts against the type limit.
                if (entry.getValue() == used) {
                    iterator.remove();
                } else {
                    entry.setValue(entry.getValue() - used);
                }
            }
            if (hasActiveJob()) {
                continue;
            }
            for (class_1799 stack : player.method_31548().field_7547) {
                if (remaining <= 0L) {
                    break;
                }
                if (!stack.method_7960() && ingredient.test().test(stack)) {
                    // The cast cannot overflow because the value is at most the stack's own count.
                    int used = (int) Math.min(remaining, stack.method_7947());
                    stack.method_7934(used);
                    remaining -= used;
                }
            }
        }
        return true;
    }

    private List<class_1799> prepareMachineOutputs(List<class_1799> sourceOutputs, class_3222 player) {
        // The recipe outputs are copied, so the NBT changes below never reach the recipe's own
        // stacks.
        List<class_1799> outputs = sourceOutputs.stream().map(class_1799::method_7972).toList();
        List<class_1799> available = new ArrayList<>();
        if (hasActiveJob()) {
            reservedContents.keySet().forEach(key -> available.add(key.displayStack()));
        } else {
            contents.keySet().forEach(key -> available.add(key.displayStack()));
            player.method_31548().field_7547.stream().filter(stack -> !stack.method_7960()).forEach(available::add);
        }
        for (class_1799 output : outputs) {
            // A built attacker takes the NBT of the first attacker found among the inputs, and
            // gets the range upgrade if any upgrade stack is available.
            if (output.method_31574(CompactStorageMod.MECHANICAL_ATTACKER_ITEM)) {
                class_1799 source = available.stream().filter(stack -> stack.method_31574(CompactStorageMod.MECHANICAL_ATTACKER_ITEM)).findFirst().orElse(class_1799.field_8037);
                if (!source.method_7960()) {
                    output.method_7980(source.method_7985() ? source.method_7969().method_10553() : null);
                }
                if (available.stream().anyMatch(stack -> stack.method_31574(CompactStorageMod.ATTACKER_RANGE_UPGRADE))) {
                    MechanicalAttackerBlockItem.setRangeUpgraded(output);
                }
            }
            if (!output.method_31574(CompactStorageMod.COMPACT_STORAGE_ITEM)) {
                continue;
            }
            class_1799 source = available.stream()
                    .filter(stack -> stack.method_31574(CompactStorageMod.COMPACT_STORAGE_ITEM)).findFirst().orElse(class_1799.field_8037);
            // A storage item keeps the NBT of the first storage item among the inputs, then gains
            // a flag for each machine that is also present.
            class_2487 itemNbt = source.method_7985() ? source.method_7969().method_10553() : new class_2487();
            class_2487 blockEntityNbt = itemNbt.method_10573("BlockEntityTag", 10)
                    ? itemNbt.method_10562("BlockEntityTag") : new class_2487();
            for (class_1799 ingredient : available) {
                class_2960 itemId = class_7923.field_41178.method_10221(ingredient.method_7909());
                if (itemId.equals(new class_2960("techreborn", "auto_crafting_table"))) {
                    blockEntityNbt.method_10556("HasWorkbench", true);
                }
                IntegratedMachine integrated = IntegratedMachine.byMachineItem(itemId);
                // Bits are combined with OR, so duplicates are harmless. ASSEMBLING is never
                // recorded.
                if (integrated != null && integrated != IntegratedMachine.ASSEMBLING) {
                    blockEntityNbt.method_10569("IntegratedMachines",
                            blockEntityNbt.method_10550("IntegratedMachines") | integrated.bit());
                }
            }
            itemNbt.method_10566("BlockEntityTag", blockEntityNbt);
            output.method_7980(itemNbt);
        }
        return outputs;
    }

    public CompletableFuture<PreparedCraftingStart> prepareCraftingStartAsync(class_3222 player, class_2960 recipeId,
            int requestedCrafts) {
        if (constructionJob != null)
            return CompletableFuture.completedFuture(null);
        // Only one job runs at a time, so both queues must be empty before a new one is planned.
        if (!hasWorkbench || field_11863 == null || !craftingQueue.isEmpty() || !machineQueue.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        class_8786<?> raw = field_11863.method_8433().method_8130(recipeId).orElse(null);
        if (raw == null || !(raw.comp_1933() instanceof class_3955 recipe)
                || recipe.method_8110(field_11863.method_30349()).method_7960()) {
            return CompletableFuture.completedFuture(null);
        }
        // The request is clamped to 1..1_000_000, so 0 becomes 1 and 5_000_000 becomes 1_000_000.
        int requested = Math.max(1, Math.min(1_000_000, requestedCrafts));
        PlanningGuard guard = createPlanningGuard();
        RecursiveCraftingPlanner planner = new RecursiveCraftingPlanner(player);
        return submitPlanning(() -> {
            DetailedCraftingPlan plan = planner.createDetailedPlan(recipeId, requested,
                    PLANNING_WORK_LIMIT);
            // No plan, or a plan with no steps, completes the future with null.
            return plan == null || plan.steps.isEmpty() ? null
                    : new PreparedCraftingStart(plan, guard, null);
        }, null);
    }

    public CompletableFuture<PreparedCraftingStart> prepareMachineStartAsync(class_3222 player,
            IntegratedMachine machine, class_2960 recipeId, int requestedOperations) {
        if (constructionJob != null)
            return CompletableFuture.completedFuture(null);
        if (!isMachineOperational(machine) || field_11863 == null || !machineQueue.isEmpty() || !craftingQueue.isEmpty()
                || machine == IntegratedMachine.RECYCLER || getMachineRecipe(machine, recipeId) == null) {
            return CompletableFuture.completedFuture(null);
        }
        int requested = Math.max(1, Math.min(1_000_000, requestedOperations));
        PlanningGuard guard = createPlanningGuard();
        RecursiveCraftingPlanner planner = new RecursiveCraftingPlanner(player);
        return submitPlanning(() -> {
            DetailedCraftingPlan plan = planner.createDetailedMachinePlan(machine, recipeId,
                    requested, PLANNING_WORK_LIMIT);
            return plan == null || plan.steps.isEmpty() ? null
                    : new PreparedCraftingStart(plan, guard, machine);
        }, null);
    }

    public boolean commitPreparedCraftingStart(class_3222 player, PreparedCraftingStart prepared) {
        if (constructionJob != null)
            return false;
        // A prepared plan is only accepted if preferences, integrated machines and the workbench
        // flag still match the snapshot taken at planning time. Reservation is the last check, so
        // a plan rejected for any other reason reserves nothing.
        if (prepared == null || prepared.machine != null || !craftingQueue.isEmpty()
                || !machineQueue.isEmpty() || !createPlanningGuard().equals(prepared.guard)
                || !reservePlanMaterials(player, prepared.plan)) {
            return false;
        }
        craftingQueue.addAll(prepared.plan.steps);
        activeCraftingPlayer = player.method_5667();
        // The total counts every operation of every step; for example, steps of 3 and 2 operations
        // give 5.
        craftingRemaining = prepared.plan.steps.stream().mapToInt(CraftingStep::operations).sum();
        craftingProgress = 0;
        resetCraftingPauseNotification();
        logPlannedCraftStart(player, prepared.plan);
        method_5431();
        return true;
    }

    public boolean commitPreparedMachineStart(class_3222 player, PreparedCraftingStart prepared) {
        if (constructionJob != null)
            return false;
        // Same as the crafting commit, but only a plan that names a machine is accepted here.
        if (prepared == null || prepared.machine == null || !machineQueue.isEmpty()
                || !craftingQueue.isEmpty() || !createPlanningGuard().equals(prepared.guard)
                || !reservePlanMaterials(player, prepared.plan)) {
            return false;
        }
        machineQueue.addAll(prepared.plan.steps);
        activeMachinePlayer = player.method_5667();
        machineRemaining = prepared.plan.steps.stream().mapToInt(CraftingStep::operations).sum();
        machineNeededTicks = 0;
        machineProgress = 0;
        resetMachinePauseNotification();
        logPlannedCraftStart(player, prepared.plan);
        method_5431();
        return true;
    }

    private PlanningGuard createPlanningGuard() {
        // Map.copyOf takes a snapshot, so later preference edits cannot change a stored guard, and
        // record equality compares the contents.
        return new PlanningGuard(Map.copyOf(recipePreferences), integratedMachines, hasWorkbench);
    }

    public boolean startCrafting(class_3222 player, class_2960 recipeId, int requestedCrafts) {
        if (constructionJob != null) return false;
        if (!hasWorkbench || field_11863 == null || !craftingQueue.isEmpty() || !machineQueue.isEmpty()) return false;
        class_8786<?> raw = field_11863.method_8433().method_8130(recipeId).orElse(null);
        if (raw == null || !(raw.comp_1933() instanceof class_3955 recipe)) return false;
        class_1799 output = recipe.method_8110(field_11863.method_30349());
        if (output.method_7960()) return false;
        int requested = Math.max(1, Math.min(1_000_000, requestedCrafts));
        RecursiveCraftingPlanner planner = new RecursiveCraftingPlanner(player);
        int maxCrafts = planner.getMaxCrafts(recipeId, getDirectCraftingMaximum(recipe, player));
        if (maxCrafts <= 0) return false;
        // The synchronous start caps the request at what can actually be crafted right now.
        int targetCrafts = Math.min(requested, maxCrafts);
        DetailedCraftingPlan plan = planner.createDetailedPlan(recipeId, targetCrafts, PLANNING_WORK_LIMIT);
        if (plan == null || plan.steps.isEmpty() || !reservePlanMaterials(player, plan)) {
            return false;
        }
        List<CraftingStep> steps = plan.steps;
        craftingQueue.addAll(steps);
        activeCraftingPlayer = player.method_5667();
        craftingRemaining = steps.stream().mapToInt(CraftingStep::operations).sum();
        craftingProgress = 0;
        resetCraftingPauseNotification();
        logPlannedCraftStart(player, plan);
        method_5431();
        return true;
    }

    /**
     * Stopping a crafting job also aborts any construction it belongs to.
     */
    public void stopCrafting() {
        resetCraftingPauseNotification();
        if (constructionJob != null) abortConstruction();
        clearCraftingJob();
    }

    private void tickCrafting() {
        // A paused construction freezes all crafting progress.
        if (constructionJob != null && constructionPaused) return;
        if (craftingQueue.isEmpty() || craftingRemaining <= 0 || field_11863 == null || activeCraftingPlayer == null) return;
        if (field_11863.method_8503() == null) return;
        class_3222 player = field_11863.method_8503().method_3760().method_14602(activeCraftingPlayer);
        // If the player is offline the job simply waits; nothing is cleared.
        if (player == null) return;
        CraftingStep step = craftingQueue.peekFirst();
        if (step.crafting()) {
            class_8786<?> raw = field_11863.method_8433().method_8130(step.recipeId()).orElse(null);
            if (raw == null || !(raw.comp_1933() instanceof class_3955 recipe)) {
                pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_recipe_missing", step.machine()));
                clearCraftingJob();
                StorageNetworking.sendCraftingStatusToViewers(this);
                return;
            }
            class_1799 output = recipe.method_8110(field_11863.method_30349()).method_7972();
            output.method_54466(field_11863);
            if (output.method_7960()) {
                pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_recipe_missing", step.machine()));
                clearCraftingJob();
                StorageNetworking.sendCraftingStatusToViewers(this);
                return;
            }
            craftingNeededTicks = getWorkbenchCraftTicks();
            StackKey outputKey = findEquivalentStorageKey(output);
            // The storage-full pause only applies when the output would need a new type slot.
            if (constructionJob == null && !contents.containsKey(outputKey)
                    && !reservedContents.containsKey(new StackKey(output)) && contents.size() >= getMaxTypes()) {
                pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_storage_full", null)); return;
            }
            CraftingPlan plan = null;
            // The workbench plan is only built on the final tick, so inputs are picked only when
            // the craft actually completes; earlier ticks take energy without touching items.
            if (craftingProgress + 1 >= craftingNeededTicks) {
                plan = createCraftingPlan(recipe, player);
                if (plan == null) {
                    pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_no_inputs", null));
                    // stay on the last tick so the craft finishes as soon as inputs are back
                    craftingProgress = craftingNeededTicks - 1;
                    return;
                }
            }
            // Energy is taken only after every pause check passes, so a paused tick costs nothing.
            long workbenchEnergy = getWorkbenchEnergyCostForTick(craftingProgress);
            if (energyStorage.amount < workbenchEnergy) {
                pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_no_energy", null)); return;
            }
            energyStorage.amount -= workbenchEnergy;
            if (++craftingProgress < craftingNeededTicks) {
                resumeCrafting();
                method_5431(); return;
            }
            resumeCrafting();
            consumeCraftingPlan(plan, player);
            addReserved(output, output.method_7947());
        } else {
            MachineRecipeDefinition definition = getMachineRecipe(step.machine(), step.recipeId());
            if (definition == null) {
                pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_recipe_missing", step.machine())); clearCraftingJob(); StorageNetworking.sendCraftingStatusToViewers(this); return;
            }
            // Fluid is checked first, then room is made for the replicator, and only then is the
            // linked machine checked as runnable.
            if (!ensureLinkedRecipeFluid(step.machine(), definition, player)) {
                pauseCrafting(player, fluidStoppedReason(step.machine(), definition)); return;
            }
            makeRoomForReplicator(step.machine(), definition);
            if (!canRunLinkedRecipe(step.machine(), definition)) {
                pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_machine_invalid", step.machine())); return;
            }
            craftingNeededTicks = adjustedMachineTime(step.machine(), definition.time());
            long energyPerTick = adjustedMachinePower(step.machine(), definition.power());
            if (!hasMachineInputs(definition.ingredients(), player)) {
                pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_no_inputs", step.machine())); return;
            }
            if (!canFitMachineOutputs(definition.outputs())) {
                pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_storage_full", step.machine())); return;
            }
            if (!useMachineEnergy(step.machine(), definition, energyPerTick, craftingProgress)) {
                pauseCrafting(player, stoppedReason(step.machine().isAlloyForgery() ? "message.ozzz_digital_storage.job_no_fuel" : "message.ozzz_digital_storage.job_no_energy", step.machine())); return;
            }
            resumeCrafting();
            if (++craftingProgress < craftingNeededTicks) {
                method_5431(); return;
            }
            List<class_1799> outputs = prepareMachineOutputs(definition.outputs(), player);
            if (step.machine() == IntegratedMachine.RECYCLER) {
                // With chance N (at least 1), output is produced only when a draw in 0..N-1 equals
                // 1, so roughly once in N runs. With N of 1 or less, output is always produced.
                int chance = Math.max(1, TechRebornConfig.recyclerChance);
                boolean produced = chance <= 1 || field_11863.field_9229.method_43048(chance) == 1;
                if (!produced) outputs = List.of();
            }
            // The linked recipe is finished before inputs are consumed. On either failure,
            // progress stays on the last tick so the next tick retries completion straight away.
            if (!finishLinkedRecipe(step.machine(), definition)) {
                pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_machine_invalid", step.machine())); craftingProgress = craftingNeededTicks - 1; return;
            }
            if (!consumeMachineInputs(definition.ingredients(), player)) {
                pauseCrafting(player, stoppedReason("message.ozzz_digital_storage.job_no_inputs", step.machine())); craftingProgress = craftingNeededTicks - 1; return;
            }
            for (class_1799 output : outputs) addReserved(output, output.method_7947());
        }
        craftingProgress = 0;
        craftingRemaining--;
        if (constructionJob != null) { constructionOperations++; deliverConstruction(); }
        // Steps are immutable records, so a step with several operations is replaced at the head
        // by a copy with one fewer operation.
        if (step.operations() <= 1) {
            craftingQueue.removeFirst();
        } else {
            craftingQueue.removeFirst();
            craftingQueue.addFirst(new CraftingStep(step.machine(), step.recipeId(), step.operations() - 1));
        }
        // Finishing the last operation clears the job, which also returns the reserved items to
        // storage.
        if (craftingRemaining <= 0) clearCraftingJob();
        method_5431(); StorageNetworking.sendCraftingStatusToViewers(this);
    }

    private void clearCraftingJob() {
        // Construction is only aborted when deliveries are still pending.
        if (constructionJob != null && !constructionDeliveries.isEmpty()) abortConstruction();
        craftingQueue.clear();
        activeCraftingPlayer = null;
        craftingRemaining = 0;
        craftingProgress = 0;
        craftingNeededTicks = 0;
        returnReservedToStorage();
        method_5431();
    }

    private CraftingPlan createCraftingPlan(class_3955 recipe, class_3222 player) {
        // Empty ingredients are dropped so blank grid cells need no source. A recipe with only
        // empty ingredients gives no plan.
        List<class_1856> ingredients = recipe.method_8117().stream().filter(ingredient -> !ingredient.method_8103()).toList();
        if (ingredients.isEmpty()) return null;
        List<CraftingSource> sources = getCraftingSources(player);
        // These are working copies of the source counts; the search decrements them, so the real
        // counts are only touched when the plan is consumed.
        long[] remaining = sources.stream().mapToLong(source -> source.count).toArray();
        int[] assignments = new int[ingredients.size()];
        if (!assignIngredient(ingredients, sources, remaining, assignments, 0)) return null;
        return new CraftingPlan(sources, assignments);
    }

    // Backtracking search that gives every ingredient a source with an item left
    private boolean assignIngredient(List<class_1856> ingredients, List<CraftingSource> sources, long[] remaining, int[] assignments, int ingredientIndex) {
        if (ingredientIndex >= ingredients.size()) return true;
        class_1856 ingredient = ingredients.get(ingredientIndex);
        for (int sourceIndex = 0; sourceIndex < sources.size(); sourceIndex++) {
            if (remaining[sourceIndex] <= 0L || !ingredient.method_8093(sources.get(sourceIndex).stack)) continue;
            remaining[sourceIndex]--;
            assignments[ingredientIndex] = sourceIndex;
            if (assignIngredient(ingredients, sources, remaining, assignments, ingredientIndex + 1)) return true;
            // Give the item back before trying the next source, so a failed branch leaves the
            // counts as they were.
            remaining[sourceIndex]++;
        }
        return false;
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

    private record ProductionRecipe(@Nullable IntegratedMachine machine, class_2960 recipeId, List<class_1799> outputs) {
    }

	private static String productionKey(IntegratedMachine machine, class_2960 recipeId) {
		// A null machine means workbench crafting, so its key is "crafting|" followed by the
		// recipe id.
		return (machine == null ? "crafting" : machine.id()) + "|" + recipeId;
	}

	// Works out how requested items can be produced from stored stock, workbench recipes and machines,
	// within a bounded amount of work and time.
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
        /**
         * A null value makes every candidate cost 0, leaving ordering to the key string alone.
         */
        private Map<String, Integer> reachableProductionCosts;
		private int lastBudgetRemaining = PLANNING_WORK_LIMIT;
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
			pinnedWorkRemaining = CONSTRUCTION_PLANNING_WORK_LIMIT;
			pinnedDeadlineNanos = System.nanoTime() + MAX_CONSTRUCTION_PLANNING_NANOS;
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
			DetailedCraftingPlan plan = createDetailedPlan(recipeId, operations, PLANNING_WORK_LIMIT);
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
                // An ingredient listing no stacks matches through its predicate alone, so the
                // recipe depends on every item.
                if (ingredient.matchingStacks().isEmpty()) {
                    return Set.of();
                }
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
            pinnedWorkRemaining = PLANNING_WORK_LIMIT;
            pinnedDeadlineNanos = System.nanoTime() + MAX_PLANNING_NANOS;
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
                        stack -> new StackKey(stack).equals(requestedKey),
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
			java.util.List<ProductionRecipe> ranked = (preferred.isEmpty() ? candidates.values() : preferred)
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
				if (!consumePinnedWork() || ++checked > MAX_RECIPE_CANDIDATES) break;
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
			DetailedCraftingPlan plan = createDetailedPlan(recipeId, operations, PLANNING_WORK_LIMIT);
			if (plan == null) return new CraftingPreview(java.util.List.of(), java.util.List.of(), 0L);
			return buildPreview(plan, java.util.List.of());
		}

		private CraftingPreview createMachinePreview(IntegratedMachine machine, class_2960 recipeId, int operations) {
			DetailedCraftingPlan plan = createDetailedMachinePlan(machine, recipeId, operations, PLANNING_WORK_LIMIT);
			if (plan == null) return new CraftingPreview(java.util.List.of(), java.util.List.of(), 0L);
			return buildPreview(plan, java.util.List.of());
		}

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
                    ticksPerOperation = adjustedMachineTimes.getOrDefault(productionKey(step.machine(), step.recipeId()), 20);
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
                explainProduction(
                        alternative.machine(),
                        alternative.recipeId(),
                        operations,
                        state,
                        new HashSet<>(),
                        missing,
                        0
                );

                // A plan with nothing missing gives no explanation, so it is skipped.
                if (missing.isEmpty()) {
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

                    long absent = state.consume(ingredient::method_8093, operations);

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
                Set<String> visiting,
                LinkedHashMap<StackKey, Long> missing,
                int depth
        ) {
            if (operations <= 0) {
                return true;
            }

            String key = productionKey(machine, recipeId);
            ProductionRecipe production = productionByKey.get(key);

            // This fails on an unknown recipe, on recursion deeper than 32, or on a cycle. visiting
            // holds the production keys of the current chain, and the finally block removes this
            // key so sibling branches may use it again.
            if (production == null || depth > 32 || !visiting.add(key)) {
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
                        if (!explainPredicate(ingredient::method_8093, Arrays.asList(ingredient.method_8105()), operations, state, visiting, missing, depth + 1)) {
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

                        if (!explainPredicate(ingredient.test(), ingredient.matchingStacks(), needed, state, visiting, missing, depth + 1)) {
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
                visiting.remove(key);
            }
        }

        private boolean explainPredicate(
                Predicate<class_1799> test,
                List<class_1799> matchingStacks,
                long needed,
                PlannerState state,
                Set<String> visiting,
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
                        .map(stack -> stack.method_46651(1))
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
                        || visiting.contains(candidateKey)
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
                if (++alternativesChecked > MAX_RECIPE_CANDIDATES) {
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
                        visiting,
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
                        .map(stack -> stack.method_46651(1))
                        .orElse(class_1799.field_8037);

                // As below, the shortfall is added and then consumed, so no phantom stock is left
                // for later ingredients.
                if (!representative.method_7960()) {
                    state.add(representative, absent);
                    state.consume(test, absent);
                }

                return true;
            }

            class_1799 representative = matchingStacks.stream()
                    .filter(test)
                    .findFirst()
                    .map(stack -> stack.method_46651(1))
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
            int high = low >= 500000 ? MAX_CRAFTS : Math.max(2, low * 2);

            // This loop keeps the rule that low is plannable and high is either the cap or known
            // to fail. For example, from maxAmount 0, if 2, 4 and 8 plan but 16 does not, the loop
            // ends with low 8 and high 16.
            while (high < MAX_CRAFTS && createPlan(recipeId, high) != null) {
                low = high;
                high = Math.min(MAX_CRAFTS, high * 2);
            }
            // The cap itself is never searched past, so a plannable 1,000,000 is returned as is.
            if (high == MAX_CRAFTS && createPlan(recipeId, high) != null) {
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

                    class_3955 recipe = entry.comp_1933();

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
                    if (++examinedCandidates > MAX_RECIPE_CANDIDATES) {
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
                if (++examinedCandidates > MAX_RECIPE_CANDIDATES) {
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

                class_3955 recipe = entry.comp_1933();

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

    // Limits planning both by work units and by a 750 ms wall-clock deadline.
    private static final class PlanningBudget {
        private int remaining;
        private final long deadlineNanos;

        private PlanningBudget(int remaining) {
            this.remaining = remaining;
            // The deadline is fixed at construction, 750 ms ahead.
            deadlineNanos = System.nanoTime() + MAX_PLANNING_NANOS;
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
            return consume(ingredient::method_8093, amount);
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
            return INTERDIMENSIONAL_REMOTE_ENERGY_PER_SECOND;
        }

        return hasRemoteControlModule() ? REMOTE_ENERGY_PER_SECOND : BASE_ENERGY_PER_SECOND;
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

    /**
     * Hands the callback to the outer transaction only once this transaction and each one around
     * it have closed without an abort, so a change undone by an aborted nested transaction is
     * neither logged nor counted when the outer one commits.
     */
    private static void addCommittedCloseCallback(TransactionContext transaction, TransactionContext.OuterCloseCallback callback) {
        transaction.addCloseCallback((closed, result) -> {
            if (result.wasAborted()) return;
            if (closed.nestingDepth() == 0) closed.addOuterCloseCallback(callback);
            else addCommittedCloseCallback(closed.getOpenTransaction(closed.nestingDepth() - 1), callback);
        });
    }

    private final class ExternalItemStorage extends SnapshotParticipant<Map<StackKey, Long>>
        implements Storage<ItemVariant> {
        @Override
        public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
            return insertForAction(resource, maxAmount, transaction, "Поступление по трубе");
        }

        private long insertForAction(
            ItemVariant resource,
            long maxAmount,
            TransactionContext transaction,
            String action
        ) {
            // Blank resources, non-positive amounts and an unpowered storage are rejected before
            // any snapshot is taken.
            if (resource.isBlank() || maxAmount <= 0 || !isPowered()) {
                return 0;
            }

            class_1799 requested = resource.toStack();
            StackKey key = findEquivalentStorageKey(requested);
            Long current = contents.get(key);
            // A new key is refused once the type limit is reached. Keys that are already stored
            // keep accepting items at any count.
            if (current == null && contents.size() >= getMaxTypes()) {
                return 0;
            }

            // Clamps so that current plus accepted never exceeds Long.MAX_VALUE. For example, with
            // current at Long.MAX_VALUE - 5 and maxAmount 10, only 5 are accepted.
            long accepted = Math.min(maxAmount, Long.MAX_VALUE - (current == null ? 0L : current));
            if (accepted <= 0) {
                return 0;
            }

            // The snapshot is taken before the map changes, so an aborted transaction restores the
            // contents exactly as they were.
            updateSnapshots(transaction);
            contents.put(key, (current == null ? 0L : current) + accepted);
            // The log entry is written only once the outermost transaction commits, so aborted or
            // simulated inserts never reach the access log.
            addCommittedCloseCallback(transaction, result -> {
                if (result.wasCommitted()) {
                    logAutomation(action, requested.method_46651(1), accepted);
                }
            });
            return accepted;
        }

        @Override
        public boolean supportsExtraction() {
            return false;
        }

        @Override
        public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
            return 0;
        }

        @Override
        public Iterator<StorageView<ItemVariant>> iterator() {
            // Exposes a single blank, empty view with unlimited capacity. Callers can see that the
            // storage accepts items but can never extract any.
            return Collections.<StorageView<ItemVariant>>singletonList(new StorageView<ItemVariant>() {
                @Override
                public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
                    return 0;
                }

                @Override
                public boolean isResourceBlank() {
                    return true;
                }

                @Override
                public ItemVariant getResource() {
                    return ItemVariant.blank();
                }

                @Override
                public long getAmount() {
                    return 0;
                }

                @Override
                public long getCapacity() {
                    return Long.MAX_VALUE;
                }
            }).iterator();
        }

        @Override
        protected Map<StackKey, Long> createSnapshot() {
            // The map is copied, so later changes to contents do not alter the snapshot.
            return new LinkedHashMap<>(contents);
        }

        @Override
        protected void readSnapshot(Map<StackKey, Long> snapshot) {
            contents.clear();
            contents.putAll(snapshot);
        }

        @Override
        protected void onFinalCommit() {
            // Change handling runs once, after the outermost commit, not on every nested insert.
            markContentsChanged();
        }
    }

    public long getSolarGeneration() {
        // Nothing is generated without a world, or when method_8311 fails for the position above
        // the block.
        if (field_11863 == null || !field_11863.method_8311(field_11867.method_10084())) {
            return 0;
        }
        int first = countUpgrades(CompactStorageMod.SOLAR_PANEL_MODULE);
        int second = countUpgrades(CompactStorageMod.SOLAR_PANEL_MODULE_2);
        // The higher rates apply when method_8530 is true. With two first-tier and one second-tier
        // module, that gives 2 * 60 + 300 = 420.
        return field_11863.method_8530()
            ? first * SOLAR_TIER_1_DAY + second * SOLAR_TIER_2_DAY
            : first * SOLAR_TIER_1_NIGHT + second * SOLAR_TIER_2_NIGHT;
    }

    private void updateInterdimensionalChunkTicket(class_3218 serverWorld) {
        boolean shouldLoad = hasInterdimensionalRemoteControlModule();
        // Does nothing when the ticket state already matches, so each add or remove is issued once
        // per change of the module.
        if (shouldLoad == interdimensionalTicketActive) {
            return;
        }
        class_1923 chunkPos = new class_1923(field_11867);
        if (shouldLoad) {
            // The level and argument here must match the removal calls, so that removal cancels
            // this same ticket.
            serverWorld.method_14178().method_17297(
                INTERDIMENSIONAL_STORAGE_TICKET,
                chunkPos,
                2,
                field_11867.method_10062()
            );
        } else {
            serverWorld.method_14178().method_17300(
                INTERDIMENSIONAL_STORAGE_TICKET,
                chunkPos,
                2,
                field_11867.method_10062()
            );
        }
        interdimensionalTicketActive = shouldLoad;
    }

    /** Adds or removes the chunk ticket to match the installed interdimensional module. */
    public void ensureInterdimensionalChunkTicket() {
        if (field_11863 instanceof class_3218 serverWorld) {
            updateInterdimensionalChunkTicket(serverWorld);
        }
    }

    /** Cancels the chunk ticket held by this storage. */
    public void removeInterdimensionalChunkTicket() {
        if (interdimensionalTicketActive && field_11863 instanceof class_3218 serverWorld) {
            serverWorld.method_14178().method_17300(
                INTERDIMENSIONAL_STORAGE_TICKET,
                new class_1923(field_11867),
                2,
                field_11867.method_10062()
            );
        }
        // The flag is cleared even when no server world is available.
        interdimensionalTicketActive = false;
    }

    private boolean hasUpgrade(class_1792 item) {
        for (class_1799 stack : upgrades) {
            if (stack.method_31574(item)) {
                return true;
            }
        }
        return false;
    }

    private int countUpgrades(class_1792 item) {
        int total = 0;
        for (class_1799 stack : upgrades) {
            if (stack.method_31574(item)) {
                total++;
            }
        }
        return total;
    }

    public int getWorkbenchCraftTicks() {
        // The second accelerator is checked first and takes precedence if both are present.
        if (hasUpgrade(CompactStorageMod.WORKBENCH_ACCELERATOR_2)) {
            return 4;
        }
        if (hasUpgrade(CompactStorageMod.WORKBENCH_ACCELERATOR_1)) {
            return 12;
        }
        return 20;
    }

    public long getWorkbenchEnergyUsePerSecond() {
        if (hasUpgrade(CompactStorageMod.WORKBENCH_ACCELERATOR_2)) {
            return WORKBENCH_ACCELERATOR_2_ENERGY_PER_SECOND;
        }
        if (hasUpgrade(CompactStorageMod.WORKBENCH_ACCELERATOR_1)) {
            return WORKBENCH_ACCELERATOR_1_ENERGY_PER_SECOND;
        }
        return WORKBENCH_ENERGY_PER_SECOND;
    }

    private long getWorkbenchEnergyCostForTick(int completedTicks) {
        long perSecond = getWorkbenchEnergyUsePerSecond();
        // The cost for one tick is the difference of two truncated running totals, so no energy is
        // lost to rounding. At 50 per second, successive ticks cost 2, 3, 2, 3 and so on, which
        // sums to exactly 50 over 20 ticks.
        long old = Math.max(0, completedTicks) * perSecond / 20;
        long updated = (Math.max(0, completedTicks) + 1L) * perSecond / 20;
        return Math.max(0, updated - old);
    }

    /**
     * The given slot is excluded, so an accelerator can be replaced in place while at most one is
     * installed.
     */
    private boolean canInstallWorkbenchAccelerator(int slot) {
        for (int i = 0; i < upgrades.size(); i++) {
            if (i != slot && CompactStorageMod.isWorkbenchAccelerator(upgrades.get(i))) {
                return false;
            }
        }
        return true;
    }

    private boolean canInstallRemoteControlModule(int slot) {
        for (int i = 0; i < upgrades.size(); i++) {
            if (i != slot && CompactStorageMod.isRemoteControlModule(upgrades.get(i))) {
                return false;
            }
        }
        return true;
    }

    public void claimOwnerIfAbsent(class_1657 player) {
        if (ownerUuid == null && player != null) {
            ownerUuid = player.method_5667();
            ownerName = player.method_7334().getName();
            method_5431();
        }
    }

    public boolean hasOwner() {
        return ownerUuid != null;
    }

    public boolean isOwner(class_1657 player) {
        return player != null && ownerUuid != null && ownerUuid.equals(player.method_5667());
    }

    public boolean canAccess(class_1657 player) {
        if (player == null) {
            return false;
        }
        // A storage with no owner is open to every non-null player.
        return ownerUuid == null || isOwner(player) || allowedPlayers.containsKey(player.method_5667());
    }

    public String getStorageName() {
        return storageName.isBlank() ? class_2561.method_43471("block.ozzz_digital_storage.compact_storage").getString() : storageName;
    }

    public void setStorageName(String rawName) {
        // Null becomes empty, and names are stripped and cut to 32 chars. A blank name makes
        // getStorageName fall back to the translated default.
        String name = rawName == null ? "" : rawName.strip();
        if (name.length() > 32) {
            name = name.substring(0, 32);
        }
        // Changes are marked only when the name actually differs.
        if (!storageName.equals(name)) {
            storageName = name;
            method_5431();
        }
    }

    public void openNaming(class_3222 player) {
        player.method_17355(new ExtendedScreenHandlerFactory() {
            @Override
            public void writeScreenOpeningData(
                class_3222 unusedPlayer,
                class_2540 buf
            ) {
                buf.method_10807(field_11867);
            }

            @Override
            public class_2561 method_5476() {
                return class_2561.method_43471("gui.ozzz_digital_storage.name_new_storage");
            }

            @Override
            public class_1703 createMenu(
                int syncId,
                class_1661 playerInventory,
                class_1657 viewer
            ) {
                return new StorageNamingScreenHandler(syncId, field_11867);
            }
        });
    }

    public String getOwnerName() {
        return ownerName;
    }

    public List<String> getAllowedPlayerNames() {
        return List.copyOf(allowedPlayers.values());
    }

    public List<AccessLogEntry> getAccessLog() {
        return List.copyOf(accessLog);
    }

    public void logItemAccess(@Nullable class_1657 actor, String action, class_1799 item, long count) {
        addAccessLog(
            "items",
            actor == null ? "Автоматика" : actor.method_7334().getName(),
            action,
            item,
            count,
            List.of()
        );
    }

    public void logAutomation(String action, class_1799 item, long count) {
        addAccessLog("automation", "Автоматика", action, item, count, List.of());
    }

    public void logCraftStart(class_1657 actor, class_1799 output, long count, List<StoredEntry> materials) {
        addAccessLog(
            "crafting",
            actor == null ? "Автоматика" : actor.method_7334().getName(),
            "Начат крафт",
            output,
            count,
            materials
        );
    }

    public void logCraftStop(class_1657 actor, class_1799 output) {
        // Empty or null outputs are not logged.
        if (output == null || output.method_7960()) {
            return;
        }
        addAccessLog(
            "crafting",
            actor == null ? "Автоматика" : actor.method_7334().getName(),
            "Остановлен вручную",
            output,
            1,
            List.of()
        );
    }

    private void addAccessLog(
        String category,
        String actor,
        String detail,
        class_1799 item,
        long count,
        List<StoredEntry> materials
    ) {
        // Entries with an empty item or a count of zero or less are ignored.
        if (item == null || item.method_7960() || count <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        AccessLogEntry merged = null;
        // Item and automation entries within the last minute are merged into one line
        if ("automation".equals(category) || "items".equals(category)) {
            // Walks from newest to oldest and stops at the first entry older than one minute. A
            // merged entry keeps its original time and adds the counts.
            for (var iterator = accessLog.descendingIterator(); iterator.hasNext();) {
                AccessLogEntry candidate = iterator.next();
                if (now - candidate.time() > 60_000L) {
                    break;
                }
                if (candidate.category().equals(category)
                    && candidate.actor().equals(actor)
                    && candidate.detail().equals(detail)
                    && class_1799.method_31577(candidate.item(), item)) {
                    merged = candidate;
                    break;
                }
            }
        }
        AccessLogEntry updated = new AccessLogEntry(
            merged == null ? now : merged.time(),
            category,
            actor,
            detail,
            item,
            merged == null ? count : saturatingCountAdd(merged.count(), count),
            materials
        );
        if (merged == null) {
            accessLog.addLast(updated);
        } else {
            // The deque is rebuilt so that the merged entry keeps its position. The match is by
            // identity with the candidate found above.
            ArrayDeque<AccessLogEntry> updatedLog = new ArrayDeque<>(accessLog.size());
            for (AccessLogEntry entry : accessLog) {
                updatedLog.addLast(entry == merged ? updated : entry);
            }
            accessLog.clear();
            accessLog.addAll(updatedLog);
        }
        // The log is capped at 500 entries, and the oldest are dropped first.
        while (accessLog.size() > 500) {
            accessLog.removeFirst();
        }
        method_5431();
    }

    public boolean addAllowedPlayer(UUID playerUuid, String playerName) {
        // The owner cannot be added. Returns true only for a new UUID; renaming a known UUID
        // updates the name and marks changes, but still returns false.
        if (playerUuid == null || playerUuid.equals(ownerUuid) || playerName == null || playerName.isBlank()) {
            return false;
        }
        String previous = allowedPlayers.put(playerUuid, playerName);
        boolean added = previous == null;
        if (!playerName.equals(previous)) {
            method_5431();
        }
        return added;
    }

    public boolean removeAllowedPlayer(String playerName) {
        if (playerName == null) {
            return false;
        }
        // Matches names case-insensitively and removes only the first match.
        var iterator = allowedPlayers.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (entry.getValue().equalsIgnoreCase(playerName)) {
                iterator.remove();
                method_5431();
                return true;
            }
        }
        return false;
    }

    public boolean canRemoteAccess(class_1657 player) {
        if (ownerUuid == null || !hasRemoteControlModule() || !canAccess(player)) {
            return false;
        }
        // Distance is measured from the block centre and compared squared, giving a 100-block
        // radius.
        boolean sameDimension = player.method_37908() == field_11863;
        boolean normalRemote = sameDimension && player.method_5649(
            field_11867.method_10263() + 0.5,
            field_11867.method_10264() + 0.5,
            field_11867.method_10260() + 0.5
        ) <= REMOTE_RANGE * REMOTE_RANGE;
        // The interdimensional module skips both the dimension and the distance checks.
        if (!hasInterdimensionalRemoteControlModule() && !normalRemote) {
            return false;
        }
        // The player must carry a pocket black hole in the main inventory or in the offhand.
        for (class_1799 stack : player.method_31548().field_7547) {
            if (stack.method_31574(CompactStorageMod.POCKET_BLACK_HOLE)) {
                return true;
            }
        }
        return player.method_6079().method_31574(CompactStorageMod.POCKET_BLACK_HOLE);
    }

    public static List<RemoteStorageTarget> findRemoteStorages(
        class_3218 sourceWorld,
        class_2338 sourcePos,
        class_1657 player
    ) {
        List<RemoteStorageTarget> targets = new ArrayList<>();
        for (class_3218 world : sourceWorld.method_8503().method_3738()) {
            RemoteStorageIndex index = RemoteStorageIndex.get(world);
            for (class_2338 pos : index.getPositions()) {
                world.method_22350(pos);
                // Positions whose block entity is no longer a storage are dropped from the index.
                if (!(world.method_8321(pos) instanceof CompactStorageBlockEntity storage)) {
                    index.remove(pos);
                    continue;
                }
                // Reach is measured as canRemoteAccess measures it, from the player to the block
                // centre.
                boolean normalRemote = world == sourceWorld
                    && player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) <= REMOTE_RANGE * REMOTE_RANGE;
                // Requires an owner. Storages in other dimensions need the interdimensional
                // module, while local ones qualify with either module within 100 blocks.
                if (storage.hasOwner()
                    && storage.canAccess(player)
                    && (storage.hasInterdimensionalRemoteControlModule()
                        || storage.hasRemoteControlModule() && normalRemote)) {
                    targets.add(new RemoteStorageTarget(
                        world.method_27983(),
                        pos.method_10062(),
                        storage.getStorageName()
                    ));
                }
            }
        }
        // Sorted by dimension id, then by distance. Targets in other dimensions all tie at
        // Double.MAX_VALUE.
        targets.sort(Comparator.comparing((RemoteStorageTarget target) -> target.dimension().method_29177().toString())
            .thenComparingDouble(target -> target.dimension().equals(sourceWorld.method_27983())
                ? target.pos().method_10262(sourcePos)
                : Double.MAX_VALUE));
        return targets;
    }

    public int getTypeCount() {
        return contents.size();
    }

    public int getMaxTypes() {
        int extra = 0;
        for (class_1799 stack : upgrades) {
            extra += CompactStorageMod.getExpansionTypes(stack);
        }
        // There are 64 base types, plus whatever each upgrade stack adds.
        return BASE_TYPES + extra;
    }

    public long takeEnergyForLinkedDevice(long maxEnergy) {
        // Never takes more than the stored energy, and returns 0 for non-positive requests.
        if (maxEnergy <= 0 || energyStorage.amount <= 0) {
            return 0;
        }
        long extracted = Math.min(maxEnergy, energyStorage.amount);
        energyStorage.amount -= extracted;
        method_5431();
        return extracted;
    }

    public boolean hasEnergyForLinkedDevice(long amount) {
        // A non-positive amount always counts as available.
        return amount <= 0 || energyStorage.amount >= amount;
    }

    public long insertFromLinkedDevice(class_1799 output, long count) {
        // Unlike insert, this does not check power here.
        return insertProducedItem(output, count);
    }

    /**
     * Inserts all loot in one transaction. The blocks are removed only after
     * every stack fits, and nothing is committed otherwise.
     */
    public boolean acceptClearingLoot(List<class_1799> loot, BooleanSupplier removeBlocks) {
        // Runs only on the server side and only while powered.
        if (field_11863 == null || field_11863.field_9236 || !isPowered()) {
            return false;
        }
        try (Transaction transaction = Transaction.openOuter()) {
            for (class_1799 stack : loot) {
                // Any stack that is not accepted in full returns early, and the transaction closes
                // uncommitted. That rolls back every insert made so far, and the blocks are left
                // in place.
                if (!stack.method_7960()
                    && externalItemStorage.insertForAction(
                        ItemVariant.of(stack),
                        stack.method_7947(),
                        transaction,
                        "Расчистка проектировщика"
                    ) != stack.method_7947()) {
                    return false;
                }
            }
            // Blocks are removed only after all loot has fit. If removal reports false, the
            // inserts are rolled back as well.
            if (!removeBlocks.getAsBoolean()) {
                return false;
            }
            transaction.commit();
            return true;
        }
    }

    /** Buffers at most 810000 units of each piped fluid variant. */
    public long insertFluidFromLinkedDevice(FluidVariant variant, long maxAmount) {
        if (variant == null || variant.isBlank() || maxAmount <= 0) {
            return 0;
        }
        long current = pipedFluids.getOrDefault(variant, 0L);
        // Each variant is capped at 810000. With 800000 buffered and 20000 offered, 10000 is
        // accepted.
        long accepted = Math.min(maxAmount, Math.max(0L, PIPED_FLUID_CAPACITY - current));
        if (accepted <= 0) {
            return 0;
        }
        pipedFluids.put(variant, current + accepted);
        markContentsChanged();
        return accepted;
    }

    public List<StoredEntry> getEntries() {
        List<StoredEntry> entries = new ArrayList<>(contents.size());
        contents.forEach((key, count) -> entries.add(new StoredEntry(key.displayStack(), count)));
        return entries;
    }

    public boolean reserveConstruction(Map<class_1792, Integer> required) {
        if (field_11863 == null || field_11863.field_9236 || !isPowered()) {
            return false;
        }
        Map<StackKey, Long> toDebit = new LinkedHashMap<>();
        // The first pass only plans the debits and changes nothing. If any requirement cannot be
        // met, or any amount is not positive, the request is rejected and the contents are
        // untouched.
        for (Map.Entry<class_1792, Integer> requirement : required.entrySet()) {
            if (requirement.getValue() <= 0) {
                return false;
            }
            long remaining = requirement.getValue();
            for (Map.Entry<StackKey, Long> entry : contents.entrySet()) {
                class_1799 stack = entry.getKey().displayStack();
                // Only keys whose display stack has the required item and returns false from
                // method_7985 count toward a requirement.
                if (stack.method_7909() != requirement.getKey() || stack.method_7985()) {
                    continue;
                }
                long used = Math.min(remaining, entry.getValue());
                if (used > 0) {
                    toDebit.put(entry.getKey(), used);
                }
                remaining -= used;
                if (remaining == 0) {
                    break;
                }
            }
            if (remaining != 0) {
                return false;
            }
        }
        toDebit.forEach((key, used) -> {
            long remaining = contents.get(key) - used;
            // Keys that reach zero are removed, so they stop counting toward getMaxTypes.
            if (remaining == 0) {
                contents.remove(key);
            } else {
                contents.put(key, remaining);
            }
        });
        markContentsChanged();
        return true;
    }

    public long insert(class_1799 stack, long count) {
        if (!isPowered() || stack.method_7960() || count <= 0) {
            return 0;
        }
        return insertProducedItem(stack, count);
    }

    public Storage<ItemVariant> getExternalItemStorage() {
        return externalItemStorage;
    }

    public Storage<FluidVariant> getExternalFluidStorage() {
        return externalFluidStorage;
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
            long accepted = Math.min(maxAmount, Math.max(0, PIPED_FLUID_CAPACITY - stored));
            if (accepted <= 0)
                return 0;
            // The snapshot must be taken before the merge below, so that an aborted transaction
            // restores the amounts held before this insert.
            updateSnapshots(transaction);
            pipedFluids.merge(resource, accepted, Long::sum);
            // Logging waits for the outermost commit, so nested or aborted transactions never
            // write log entries. The count is in whole buckets with a floor of one: 40500 droplets
            // logs 1, and 243000 logs 3.
            addCommittedCloseCallback(transaction, result -> {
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
                    return PIPED_FLUID_CAPACITY;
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
        energyStorage.amount = Math.max(0L, Math.min(ENERGY_CAPACITY, nbt.method_10537("Energy")));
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
