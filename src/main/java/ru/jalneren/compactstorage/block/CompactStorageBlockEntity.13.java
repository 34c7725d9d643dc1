package ru.jalneren.compactstorage.block;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2382;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;

import org.jetbrains.annotations.Nullable;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.remote.RemoteStorageIndex;
import ru.jalneren.compactstorage.remote.RemoteStorageTarget;
import ru.jalneren.compactstorage.screen.StorageNamingScreenHandler;

public final class CompactStorageBlockEntity extends class_2586 implements ExtendedScreenHandlerFactory, class_1263 {
    private static final class_3230<class_2338> INTERDIMENSIONAL_STORAGE_TICKET = class_3230.method_14291(
        "ozzz_digital_storage_interdimensional",
        class_2382::method_10265
    );

    /**
     * Insertion order is kept, so getEntries and reserveConstruction visit keys in the order they
     * were first stored.
     */
    private final Map<StackKey, Long> contents = new LinkedHashMap<>();

    private final Map<FluidVariant, Long> pipedFluids = new LinkedHashMap<>();
    private final class_2371<class_1799> upgrades = class_2371.method_10213(10, class_1799.field_8037);
    private UUID ownerUuid;
    private String ownerName = "";
    private String storageName = "";
    private final LinkedHashMap<UUID, String> allowedPlayers = new LinkedHashMap<>();
    private final ArrayDeque<AccessLogEntry> accessLog = new ArrayDeque<>();

    /** Whether this storage currently holds its interdimensional chunk ticket. */
    private boolean interdimensionalTicketActive;
    private final ExternalItemStorage externalItemStorage = new ExternalItemStorage();
    private final Storage<FluidVariant> externalFluidStorage = new ExternalFluidStorage();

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
            transaction.addOuterCloseCallback(result -> {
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
            return Collections.singletonList(new StorageView<ItemVariant>() {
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
            ? first * 60L + second * 300L
            : first * 10L + second * 30L;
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
            return 200;
        }
        if (hasUpgrade(CompactStorageMod.WORKBENCH_ACCELERATOR_1)) {
            return 100;
        }
        return 50;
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

    public record AccessLogEntry(
        long time,
        String category,
        String actor,
        String detail,
        class_1799 item,
        long count,
        List<StoredEntry> materials
    ) {
        public AccessLogEntry {
            // The stored item is a one-count copy, or zero-count if it is empty. Materials drop
            // null, empty and non-positive entries, keep at most 32, and are normalised to
            // one-count copies.
            item = item == null ? class_1799.field_8037 : item.method_46651(item.method_7960() ? 0 : 1);
            materials = materials == null
                ? List.of()
                : materials.stream()
                    .filter(entry -> entry != null && !entry.stack().method_7960() && entry.count() > 0)
                    .limit(32)
                    .map(entry -> new StoredEntry(entry.stack().method_46651(1), entry.count()))
                    .toList();
        }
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
        ) <= 100.0D * 100.0D;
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
                boolean normalRemote = world == sourceWorld
                    && pos.method_10262(sourcePos) <= 100.0D * 100.0D;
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
        return 64 + extra;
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
        long accepted = Math.min(maxAmount, Math.max(0L, 810000L - current));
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

}
