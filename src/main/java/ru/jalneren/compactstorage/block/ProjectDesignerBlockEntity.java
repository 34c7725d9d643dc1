/*
 * Runs a build job that places a loaded structure plan in front of the block, drawing energy and
 * materials from a compact storage located through the receiver-link card in its single slot. A
 * job moves through site phases (1 scanning, 2 waiting for the builder to confirm clearing, 3
 * clearing), then material preparation in the storage, then placement, and a cancel undoes placed
 * groups in reverse and returns the reserve. The static tick polls the material check, tops up
 * energy once a second, then runs at most one of undo, tickSite, prepareMaterials, finish or one
 * placement step, in that priority. Background futures for the player's material check and for job
 * preparation are polled from the tick, and their results are dropped if the plan, storage or job
 * changed meanwhile. The full state is saved to NBT, while client packets carry a status-only
 * compound with the plan and order added only when flagged dirty.
 */
package ru.jalneren.compactstorage.block;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1263;
import net.minecraft.class_1264;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2346;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2470;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2587;
import net.minecraft.class_2595;
import net.minecraft.class_2596;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_3612;
import net.minecraft.class_4538;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.item.ReceiverLinkCardItem;
import ru.jalneren.compactstorage.project.ConstructionLedger;
import ru.jalneren.compactstorage.project.ConstructionSite;
import ru.jalneren.compactstorage.project.StructurePlan;
import ru.jalneren.compactstorage.screen.ProjectDesignerScreenHandler;

/** Stores the schematic, one receiver-link card and materials currently assigned to a job. */
public final class ProjectDesignerBlockEntity extends class_2586
        implements class_1263, ExtendedScreenHandlerFactory {
    /** Capacity of the internal energy buffer. */
    public static final int CAPACITY = 100_000;

    /**
     * The only inventory slot; storage() reads the dimension and position from this card to find
     * the linked storage, so changing it relinks the designer.
     */
    private class_1799 card = class_1799.field_8037;
    /**
     * owner is set once by setOwner; job identifies the active build, and non-null means a job
     * exists (on the client it is only a placeholder).
     */
    private UUID owner, job;
    /**
     * Materials already taken from the storage for this job, keyed by item in insertion order;
     * each placement subtracts its costs and an entry is removed once it reaches zero, and undo
     * adds costs back.
     */
    private final Map<class_1792, Integer> reserve = new LinkedHashMap<>();
    /**
     * Block-entity data captured right after each placement, keyed by world position; undo
     * compares the current data with it to decide whether the block may be removed.
     */
    private final Map<class_2338, class_2487> initialBlockEntities = new HashMap<>();
    /**
     * Reset when a job starts, saved with the entity and mentioned in the finish status only when
     * nonzero.
     */
    private int skipped;
    /**
     * Player who started the job; site work and material preparation only advance while this
     * player is online and has access.
     */
    private UUID builder;
    private StructurePlan plan;
    /**
     * Permutation of plan cell indices. Entries before cursor are placed, the rest are pending and
     * may be reordered by selectSupportedGroup; a paired cell is always directly followed by its
     * partner.
     */
    private int[] order = new int[0];
    /**
     * Makes the next update packet include the placement order, then toUpdatePacket clears it.
     */
    private boolean orderDirty;
    /**
     * scan is the search position in order and is kept at or after cursor; speed stays in 1..10
     * and scales both clock gain and energy cost; clock gains speed per tick and each operation
     * spends 20; energy stays within 0..CAPACITY when loaded.
     */
    private int scan, speed = 1, cursor, clock, energy;
    /**
     * resetAllowed becomes false once site clearing or materials begin and true again when the job
     * finishes or a cancel completes; dismantled makes every later tick return at once.
     */
    private boolean running, cancelling, resetAllowed = true, dismantled;
    /**
     * sitePhase is 0 outside site work, 1 while scanning, 2 while awaiting confirmation, 3 while
     * clearing; siteIndex is the linear index into the site volume, siteRemoved counts one
     * clearing pass, clearedBlocks the whole job.
     */
    private int sitePhase, siteIndex, siteObstacles, siteRemoved, clearedBlocks;
    /**
     * Set when a removal in the current clearing pass was deferred; together with siteRemoved it
     * decides whether another pass can make progress.
     */
    private boolean siteDeferred;
    /**
     * Random id that confirmClearance must receive back; a new scan result or a pause replaces or
     * clears it, so an answer to an older question is ignored.
     */
    private UUID clearanceRequest;
    /**
     * preparing is true while the storage still has to supply the job's materials;
     * preparationCommitted records that commitConstruction accepted a preparation for this job.
     */
    private boolean preparing, preparationCommitted;
    /**
     * Counts calls to prepareMaterials so it only does work on every twentieth tick.
     */
    private int preparationClock;
    /**
     * Pending job-preparation future and the storage it was requested from; a result from a
     * different storage is thrown away.
     */
    private CompletableFuture<CompactStorageBlockEntity.ConstructionPreparation> preparation;
    private CompactStorageBlockEntity preparationStorage;
    private List<StoredEntry> materials = List.of();
    private List<StoredEntry> missing = List.of();
    private List<class_1792> unavailableBlocks = List.of();
    /**
     * 0 idle, 1 in progress, 2 finished, 3 failed, as set by inspectMaterials, pollMaterialsCheck
     * and beginMaterials; loading clamps it to 0..3.
     */
    private int materialsCheckState;
    private String materialsCheckMessage = "";
    /**
     * The player's material check future plus snapshots of plan, storage and job at its start;
     * pollMaterialsCheck keeps the result only if all three still match.
     */
    private CompletableFuture<CompactStorageBlockEntity.ConstructionPreparation> materialsCheck;
    private StructurePlan materialsCheckPlan;
    private CompactStorageBlockEntity materialsCheckStorage;
    private UUID materialsCheckJob;
    private String status = "Загрузите структуру";
    /**
     * Makes the next update packet carry the plan; set whenever the plan is loaded or cleared.
     */
    private boolean planDirty;
    /**
     * Game time of the last accepted upload; Long.MIN_VALUE means none yet, which skips the
     * cooldown.
     */
    private long lastUpload = Long.MIN_VALUE;

    /** Returns a planned cell in the current placement order. */
    public StructurePlan.Cell orderedCell(int index) {
        // index must be below order.length; the index is mapped through the permutation before
        // reading the plan.
        return plan.cells().get(order[index]);
    }

    /**
     * Identity order for the current plan, or an empty array without a plan; scan restarts at
     * cursor and the client is sent the new order.
     */
    private void resetOrder() {
        order = IntStream.range(0, plan == null ? 0 : plan.cells().size()).toArray();
        scan = cursor;
        orderDirty = true;
    }

    public UUID clearanceRequest() { return clearanceRequest; }
    public int clearanceObstacleCount() { return siteObstacles; }
    /**
     * Only the builder may answer, and only while a clearance question is open.
     */
    public boolean mayConfirmClearance(UUID player) { return sitePhase == 2 && player.equals(builder); }
    public int sitePhase() { return sitePhase; }

    public String siteProgress() {
        // Phase 1 shows checked positions out of the site volume; every other phase shows the
        // number of blocks cleared so far.
        return sitePhase == 1 ? "Проверено: " + siteIndex + " / " + siteVolume()
                : "Расчищено блоков: " + clearedBlocks;
    }

    private int siteVolume() {
        // Without a plan the site has no volume, so ConstructionSite is never asked about a
        // missing plan.
        return plan == null ? 0 : ConstructionSite.volume(this);
    }

    private class_2338 sitePosition(int index) {
        return ConstructionSite.position(this, index);
    }

    public boolean canResetPlan() {
        // A plan can only be reset when nothing is in progress and no reserved materials would be
        // lost.
        return plan != null && resetAllowed && !hasJob() && !running && !cancelling && !preparing
                && reserve.isEmpty() && !dismantled;
    }

    /**
     * A null id never matches, even when no job is set.
     */
    public boolean ownsJob(UUID id) { return id != null && id.equals(job); }
    /**
     * Reports site scanning, confirmation and clearing as preparation too, not only the material
     * phase.
     */
    public boolean preparing() { return preparing || sitePhase != 0; }
    public List<StoredEntry> materials() { return materials; }
    public List<StoredEntry> missing() { return missing; }
    public List<class_1792> unavailableBlocks() { return unavailableBlocks; }
    public int materialsCheckState() { return materialsCheckState; }
    public String materialsCheckMessage() { return materialsCheckMessage; }

    /** Starts a background material check against the linked storage. */
    public void inspectMaterials(class_3222 player) {
        // Each refusal below sets state 3 or 1 with a message and syncs, so the player sees why
        // nothing started.
        if (!method_5443(player)) return;
        if (plan == null) {
            materialsCheckState = 3;
            materialsCheckMessage = "Сначала загрузите схему";
            sync();
            return;
        }
        if (materialsCheck != null && !materialsCheck.isDone()) {
            materialsCheckState = 1;
            materialsCheckMessage = "Расчёт уже идёт";
            sync();
            return;
        }
        CompactStorageBlockEntity linked = storage();
        if (linked == null || !linked.canAccess(player)) {
            materialsCheckState = 3;
            materialsCheckMessage = "Нет доступа к привязанному складу";
            sync();
            return;
        }
        if (cancelling || sitePhase != 0) {
            materialsCheckState = 3;
            materialsCheckMessage = cancelling ? "Идёт отмена постройки" : "Сначала завершите расчистку";
            sync();
            return;
        }
        // With a job that is no longer preparing, the materials already sit in reserve, so the
        // check reports finished without contacting the storage.
        if (job != null && !preparing) {
            unavailableBlocks = List.of();
            materialsCheckState = 2;
            materialsCheckMessage = "Материалы постройки уже зарезервированы";
            sync();
            return;
        }
        // During an active preparation the preparation loop uses the storage itself, so a second
        // request is not started.
        if (job != null && running) {
            materialsCheckState = 1;
            materialsCheckMessage = "Подготовка материалов уже идёт";
            sync();
            return;
        }
        if (linked.constructionBusy()) {
            materialsCheckState = 3;
            materialsCheckMessage = "Склад занят изготовлением";
            sync();
            return;
        }
        // Snapshots taken at request time; pollMaterialsCheck compares them with the state when
        // the future is done.
        materialsCheckPlan = plan;
        materialsCheckStorage = linked;
        materialsCheckJob = job;
        // The check runs asynchronously in the storage with the summed plan requirements; its
        // result is collected by pollMaterialsCheck from the tick.
        materialsCheck = linked.prepareConstructionAsync(player, requirements());
        materialsCheckState = 1;
        materialsCheckMessage = "Проверка ресурсов\u2026";
        unavailableBlocks = List.of();
        sync();
    }

    private void pollMaterialsCheck() {
        if (materialsCheck == null || !materialsCheck.isDone()) return;
        // The field is cleared before any check, so whatever the outcome a new check can be
        // requested afterwards.
        CompletableFuture<CompactStorageBlockEntity.ConstructionPreparation> finished = materialsCheck;
        materialsCheck = null;
        // Results for another plan, storage or job state are dropped, and a check still shown as
        // in progress ends with them.
        if (materialsCheckPlan != plan || materialsCheckStorage != storage()
                || !Objects.equals(materialsCheckJob, job) || job != null && (!preparing || running)) {
            // Only a check still shown as running is reset; an earlier finished or failed result
            // stays visible.
            if (materialsCheckState == 1) {
                materialsCheckState = 0;
                materialsCheckMessage = "";
                sync();
            }
            return;
        }
        materialsCheckPlan = null;
        materialsCheckStorage = null;
        materialsCheckJob = null;
        // Exceptional completion and cancellation share one failure message and leave earlier
        // lists untouched.
        if (finished.isCompletedExceptionally() || finished.isCancelled()) {
            materialsCheckState = 3;
            materialsCheckMessage = "Ошибка проверки; нажмите «Обновить»";
            sync();
            return;
        }
        // The future is done, so getNow returns its value; a null value or an error starting with
        // the incomplete-calculation text is shown as a failure.
        CompactStorageBlockEntity.ConstructionPreparation result = finished.getNow(null);
        if (result == null || result.error().startsWith("Расчёт не завершён")) {
            materialsCheckState = 3;
            materialsCheckMessage = "Расчёт не завершён; нажмите «Обновить»";
            sync();
            return;
        }
        // The materials, missing items and unavailable targets all come from the same result,
        // replacing the plan-cost list set by beginMaterials.
        materials = result.materials();
        missing = result.missing();
        unavailableBlocks = result.unavailableTargets();
        materialsCheckState = 2;
        materialsCheckMessage = "Проверено";
        sync();
    }

    private void discardMaterialsCheck() {
        // The future is only forgotten, not cancelled; pollMaterialsCheck then finds null and
        // ignores it. materials and missing are left to the caller.
        materialsCheck = null;
        materialsCheckPlan = null;
        materialsCheckStorage = null;
        materialsCheckJob = null;
        unavailableBlocks = List.of();
        materialsCheckState = 0;
        materialsCheckMessage = "";
    }

    private Map<class_1792, Integer> requirements() {
        // Sums each cell's costs per item; for example cells needing {A=1}, {A=1, B=2} give {A=2,
        // B=2}, in the order items first appear.
        Map<class_1792, Integer> needs = new LinkedHashMap<>();
        plan.cells().forEach(cell -> cell.materials().forEach((item, count) ->
                needs.merge(item, count, Integer::sum)));
        return needs;
    }

    public ProjectDesignerBlockEntity(class_2338 pos, class_2680 state) {
        super(CompactStorageMod.PROJECT_DESIGNER_ENTITY, pos, state);
    }

    public StructurePlan plan() { return plan; }
    public int speed() { return speed; }
    public int cursor() { return cursor; }
    public int energy() { return energy; }
    public boolean running() { return running; }
    public boolean hasJob() { return job != null; }
    public String status() { return status; }
    public int remainingSeconds() {
        // Ceiling of remaining cells divided by speed, since speed cells cost 20 × speed clock and
        // the clock gains speed per tick; for example 25 cells left at speed 4 give (25 + 3) / 4 =
        // 7.
        return plan == null ? 0 : (Math.max(0, plan.cells().size() - cursor) + speed - 1) / speed;
    }

    /** Records the owner if none is set yet. */
    public void setOwner(class_1657 player) {
        // Only the first call records a player; later calls never change the owner.
        if (owner == null) {
            owner = player.method_5667();
            method_5431();
        }
    }

    /** Checks whether the player is the recorded owner. */
    public boolean isOwner(class_1657 player) {
        return owner != null && owner.equals(player.method_5667());
    }

    /** Finds the linked compact storage through the receiver-link card. */
    public CompactStorageBlockEntity storage() {
        // Only a server world can resolve the link; on the client and for a card without dimension
        // or position this returns null.
        if (!(field_11863 instanceof class_3218 server)) return null;
        class_2960 worldId = ReceiverLinkCardItem.getDimensionId(card);
        class_2338 storagePos = ReceiverLinkCardItem.getPosition(card);
        if (worldId == null || storagePos == null) return null;
        // The card's dimension id is turned into a world key and looked up on the server; an
        // unknown dimension gives null.
        class_3218 target = server.method_8503().method_3847(
                class_5321.method_29179(class_7924.field_41223, worldId));
        // The position is checked before the block entity is read, and anything other than a
        // compact storage there yields null.
        if (target == null || !target.method_22340(storagePos)) return null;
        return target.method_8321(storagePos) instanceof CompactStorageBlockEntity storage ? storage : null;
    }

    /** The owner and anyone with access to the linked storage may use the designer. */
    public boolean canAccess(class_1657 player) {
        CompactStorageBlockEntity storage = storage();
        // The owner keeps access even without a reachable storage; anyone else needs access to the
        // linked storage.
        return isOwner(player) || storage != null && storage.canAccess(player);
    }

    /** Converts a local plan coordinate into a world position in front of the designer. */
    public class_2338 target(StructurePlan.Cell cell) {
        // The cell's z goes along facing, its x along side and its y straight up.
        class_2350 facing = method_11010().method_11654(class_2741.field_12481);
        class_2350 side = facing.method_10160();
        // The structure starts five blocks ahead and is centred horizontally on the designer.
        return field_11867.method_10079(facing, 5 + cell.pos().method_10260())
                .method_10079(side, cell.pos().method_10263() - plan.size().method_10263() / 2)
                .method_10086(cell.pos().method_10264());
    }

    /** Applies the same builder rotation to block states that is used for plan coordinates. */
    public class_2680 targetState(StructurePlan.Cell cell) {
        // One of four rotations is chosen from the facing property; any facing not listed falls to
        // the default case.
        class_2470 rotation = switch (method_11010().method_11654(class_2741.field_12481)) {
            case field_11035 -> class_2470.field_11467;
            case field_11039 -> class_2470.field_11463;
            case field_11043 -> class_2470.field_11464;
            default -> class_2470.field_11465;
        };
        return cell.state().method_26186(rotation);
    }

    /** Server action that loads a new plan while no job is active. */
    public void upload(class_3222 player, class_2487 tag) {
        // Uploading is refused while a job exists, so a running build never sees its plan change.
        if (!method_5443(player) || hasJob()) return;
        // At most one upload per second.
        if (lastUpload != Long.MIN_VALUE && field_11863.method_8510() - lastUpload < 20) return;
        // The timestamp is taken before parsing, so a rejected upload also starts the one-second
        // cooldown.
        lastUpload = field_11863.method_8510();
        try {
            // parse throws IllegalArgumentException on bad data before the field is assigned, so
            // the old plan stays and only the status shows the exception message.
            plan = StructurePlan.parse(tag);
            resetAllowed = true;
            materials = List.of();
            missing = List.of();
            discardMaterialsCheck();
            // Clearing the old check results and flagging the plan makes the next packet send the
            // new plan with fresh lists.
            planDirty = true;
            cursor = 0;
            // Called after cursor is zeroed so scan also restarts at 0.
            resetOrder();
            status = "Проекция готова: " + plan.cells().size() + " блоков";
        } catch (IllegalArgumentException exception) {
            status = exception.getMessage();
        }
        sync();
    }

    /** Applies a GUI action. */
    public void action(class_3222 player, int code) {
        // Codes used here: 0 start or resume, 1 pause, 2 cancel, 3 slower, 4 faster, 5 clear plan.
        if (!method_5443(player)) return;
        if (code == 5) {
            // Clearing the plan only proceeds when canResetPlan holds, so no job, reserve or
            // preparation can be lost.
            if (!canResetPlan()) return;
            plan = null;
            planDirty = true;
            cursor = 0;
            clock = 0;
            resetOrder();
            materials = List.of();
            missing = List.of();
            discardMaterialsCheck();
            initialBlockEntities.clear();
            builder = null;
            preparation = null;
            preparationStorage = null;
            preparationCommitted = false;
            status = "Загрузите структуру";
            sync();
            return;
        }
        if (code == 3 || code == 4) {
            // Clamped to 1..10; for example pressing faster at 10 keeps 10.
            speed = class_3532.method_15340(speed + (code == 3 ? -1 : 1), 1, 10);
            sync();
            return;
        }
        if (code == 1) {
            running = false;
            // Pausing during the confirmation question withdraws it and returns to scanning from
            // the start, so the site is rechecked before any clearing.
            if (sitePhase == 2) {
                clearanceRequest = null;
                sitePhase = 1;
                siteIndex = 0;
                siteObstacles = 0;
            }
            if (storage() != null) storage().pauseConstruction(job, true);
            status = "Пауза";
            sync();
            return;
        }
        // Cancel only sets flags; the undo itself runs in later ticks through undo.
        if (code == 2 && hasJob()) {
            running = false;
            sitePhase = 0;
            clearanceRequest = null;
            cancelling = true;
            status = "Отмена и возврат материалов";
            sync();
            return;
        }
        // Everything after this point handles starting or resuming, which needs a plan and no
        // cancel in progress.
        if (code != 0 || plan == null || cancelling) return;
        CompactStorageBlockEntity storage = storage();
        if (storage == null || !storage.canAccess(player)) {
            status = "Нет доступа к привязанному складу";
            sync();
            return;
        }
        // A new job gets a fresh random id and starts with a site scan; materials are only
        // requested after the site is clear or cleared.
        if (!hasJob()) {
            initialBlockEntities.clear();
            skipped = 0;
            builder = player.method_5667();
            job = UUID.randomUUID();
            cursor = 0;
            clock = 0;
            preparationCommitted = false;
            resetOrder();
            sitePhase = 1;
            siteIndex = 0;
            siteObstacles = 0;
            siteRemoved = 0;
            siteDeferred = false;
            clearedBlocks = 0;
            materials = List.of();
            missing = List.of();
            discardMaterialsCheck();
            running = true;
            // storage() only returns non-null in a server world, so the cast holds here; the first
            // batch of up to 1024 positions is scanned at once.
            checkSite((class_3218) field_11863, player, storage);
            sync();
            return;
        }
        // While clearance is awaited, starting does nothing; only confirmClearance moves on.
        if (sitePhase == 2) return;
        // A completed site scan starts over when the job resumes.
        if (sitePhase == 1 && siteIndex >= siteVolume()) {
            siteIndex = 0;
            siteObstacles = 0;
        }
        // Resumes the storage side of the job that pause code 1 suspended.
        storage.pauseConstruction(job, false);
        // Drop the commit flag if the storage no longer holds this job's preparation.
        if (preparationCommitted && !storage.ownsConstruction(job)) preparationCommitted = false;
        // The supported-group search restarts at the cursor because the world may have changed
        // during the pause.
        scan = cursor;
        running = true;
        status = "Строительство";
        sync();
    }

    private void beginMaterials(CompactStorageBlockEntity storage) {
        sitePhase = 0;
        clearanceRequest = null;
        Map<class_1792, Integer> required = requirements();
        // If the storage can reserve all requirements at once they go straight into reserve and
        // placement starts; otherwise the preparation loop in prepareMaterials takes over.
        preparing = !storage.reserveConstruction(required);
        if (!preparing) reserve.putAll(required);
        // Show the exact plan costs until a storage check replaces them.
        materials = required.entrySet().stream().map(e -> new StoredEntry(
                new class_1799(e.getKey()), e.getValue())).toList();
        missing = List.of();
        unavailableBlocks = List.of();
        materialsCheckState = preparing ? 1 : 2;
        materialsCheckMessage = preparing ? "Подготовка материалов"
                : "Материалы постройки уже зарезервированы";
        // From here on the plan cannot be reset until the job ends.
        resetAllowed = false;
        clock = 0;
        running = true;
        status = preparing ? "Подготовка материалов" : "Строительство";
    }

    /** Accepts or refuses clearing of the obstacles found on the site. */
    public void confirmClearance(class_3222 player, UUID request, boolean accept) {
        // The request id must match the open question, so an answer from an older dialog has no
        // effect.
        if (!method_5443(player) || sitePhase != 2 || !player.method_5667().equals(builder)
                || clearanceRequest == null || !clearanceRequest.equals(request)) return;
        CompactStorageBlockEntity storage = storage();
        if (!accept) {
            // Refusing leaves the site untouched and ends the job.
            clearanceRequest = null;
            sitePhase = 0;
            job = null;
            running = false;
            status = "Расчистка отклонена; участок не изменён";
            sync();
            return;
        }
        // Accepting needs the storage, since removed blocks are handled through it by
        // ConstructionSite.remove.
        if (storage == null || !storage.canAccess(player)) {
            status = "Нет доступа к складу";
            sync();
            return;
        }
        clearanceRequest = null;
        // Clearing starts a fresh pass from index 0 with an empty clock.
        sitePhase = 3;
        siteIndex = 0;
        siteRemoved = 0;
        siteDeferred = false;
        clock = 0;
        resetAllowed = false;
        running = true;
        status = "Расчистка участка";
        sync();
    }

    private void checkSite(class_3218 world, class_3222 player, CompactStorageBlockEntity storage) {
        // At most 1024 positions per call; for example a site of 3000 is scanned in three calls
        // ending at 1024, 2048 and 3000.
        int limit = Math.min(siteVolume(), siteIndex + 1024);
        while (siteIndex < limit) {
            class_2338 pos = sitePosition(siteIndex);
            String reason = ConstructionSite.check(world, player, pos);
            // A non-empty reason from ConstructionSite.check stops the job at that position, and
            // the status names it.
            if (!reason.isEmpty()) {
                running = false;
                status = reason + ": " + pos.method_23854();
                sync();
                return;
            }
            // Every occupied position counts as an obstacle, whether or not clearing it later
            // succeeds.
            if (!world.method_8320(pos).method_26215()) siteObstacles++;
            siteIndex++;
        }
        status = "Проверка участка: " + siteIndex + " / " + siteVolume();
        if (siteIndex < siteVolume()) return;
        // A site with no obstacles skips the question and goes straight to materials.
        if (siteObstacles == 0) {
            beginMaterials(storage);
            sync();
            return;
        }
        // A fresh id invalidates any earlier answer; running stops until the builder confirms.
        clearanceRequest = UUID.randomUUID();
        sitePhase = 2;
        running = false;
        status = "Очистить зону для постройки? Блоков: " + siteObstacles;
        sync();
    }

    private void tickSite(class_3218 world) {
        // Nothing happens while paused or while clearance is awaited.
        if (!running || job == null || plan == null || sitePhase == 2) return;
        class_3222 player = builder == null ? null
                : world.method_8503().method_3760().method_14602(builder);
        CompactStorageBlockEntity storage = storage();
        // Missing builder, access or storage only waits, without stopping the job.
        if (player == null || !canAccess(player) || storage == null || !storage.canAccess(player)) {
            status = "Ожидание инициатора с доступом и привязанного склада";
            return;
        }
        // Phase 1 keeps scanning; the code below is the clearing phase 3.
        if (sitePhase == 1) {
            checkSite(world, player, storage);
            return;
        }
        // The clearing clock banks at most two removals.
        clock = Math.min(40, clock + speed);
        int limit = Math.min(siteVolume(), siteIndex + 1024);
        while (siteIndex < limit) {
            class_2338 pos = sitePosition(siteIndex);
            String reason = ConstructionSite.check(world, player, pos);
            if (!reason.isEmpty()) {
                running = false;
                status = reason + ": " + pos.method_23854();
                sync();
                return;
            }
            if (!world.method_8320(pos).method_26215()) {
                // Without 20 clock the same position is retried next tick, since siteIndex is not
                // advanced.
                if (clock < 20) return;
                ConstructionSite.Removal result;
                try {
                    result = ConstructionSite.remove(world, player, this, storage, pos);
                } catch (RuntimeException exception) {
                    CompactStorageMod.LOGGER.error("Project Designer clearing failed at {}",
                            pos, exception);
                    running = false;
                    status = "Ошибка расчистки; операция остановлена";
                    sync();
                    return;
                }
                if (!result.error().isEmpty()) {
                    // Waiting for energy keeps the job running; any other error stops it.
                    if (!result.error().startsWith("Ожидание энергии")) running = false;
                    status = result.error() + ": " + pos.method_23854();
                    sync();
                    return;
                }
                // A deferred block is skipped for now and marks the pass, so another pass will try
                // it again.
                if (result.deferred()) {
                    siteDeferred = true;
                } else {
                    // Each removed block costs 20 clock and 100 × speed energy; for example speed
                    // 3 removing 2 blocks spends 40 clock and 600 energy. At most one removal
                    // happens per tick.
                    clock -= 20 * result.removed();
                    energy -= 100 * speed * result.removed();
                    siteRemoved += result.removed();
                    clearedBlocks += result.removed();
                    status = "Расчистка: " + clearedBlocks + " блоков";
                    siteIndex++;
                    sync();
                    return;
                }
            }
            siteIndex++;
        }
        // The pass continues next tick until the whole volume is visited.
        if (siteIndex < siteVolume()) return;
        // A full pass that removed nothing and deferred nothing means the site is clear, so
        // materials begin.
        if (siteRemoved == 0 && !siteDeferred) {
            beginMaterials(storage);
            sync();
            return;
        }
        if (siteRemoved == 0) {
            // Only deferred blocks remain and none could be removed in this pass.
            running = false;
            status = "Расчистка: взаимозависимые опоры, нужна ручная проверка";
            sync();
        }
        // Start another pass over the site.
        siteIndex = 0;
        siteRemoved = 0;
        siteDeferred = false;
    }

    /** Advances the designer scheduler to the next server tick. */
    public static void tick(class_1937 world, class_2338 pos, class_2680 state,
                            ProjectDesignerBlockEntity self) {
        // Only the entity still registered at its position in a server world ticks, and never
        // after dismantling.
        if (!(world instanceof class_3218 server) || self.dismantled
                || self.method_11015() || world.method_8321(pos) != self) return;
        // The player's material check is polled every tick, even while the job is paused.
        self.pollMaterialsCheck();
        if (world.method_8510() % 20L == 0L) {
            // Top up the energy buffer from the linked storage once per second.
            CompactStorageBlockEntity linked = self.storage();
            if (linked != null && self.energy < CAPACITY) {
                // At most 10,000 per second and never beyond the free room; for example at 95,000
                // it asks for 5,000.
                self.energy += (int) linked.takeEnergyForLinkedDevice(Math.min(10_000,
                        CAPACITY - self.energy));
            }
            // A sync every second keeps the client's energy and status current even when nothing
            // else changed.
            self.sync();
        }
        if (self.cancelling) {
            self.undo(server);
            return;
        }
        if (self.sitePhase != 0) {
            self.tickSite(server);
            return;
        }
        if (self.preparing) {
            self.prepareMaterials(server);
            return;
        }
        // While unused materials still wait for return, finish is called again every tick because
        // the job stays set.
        if (self.job != null && self.plan != null && self.cursor >= self.plan.cells().size()) {
            self.finish(server);
            return;
        }
        // selectSupportedGroup may reorder the pending part so the group at cursor can be placed
        // now.
        if (!self.running || self.plan == null || self.job == null
                || !self.selectSupportedGroup(server)) return;
        StructurePlan.Cell cell = self.orderedCell(self.cursor);
        // A cell with a partner forms a group of two operations that are placed together and cost
        // twice as much.
        int operationCount = cell.partner() == null ? 1 : 2;
        Map<class_1792, Integer> requiredMaterials = new LinkedHashMap<>();
        for (int i = 0; i < operationCount; i++) {
            self.orderedCell(self.cursor + i).materials().forEach((item, count) ->
                    requiredMaterials.merge(item, count, Integer::sum));
        }
        self.clock += self.speed;
        if (self.clock < 20 * operationCount) return;
        // The clock is spent before the energy check, so a group waiting for energy must build up
        // the clock again.
        self.clock -= 20 * operationCount;
        if (self.energy < 100 * self.speed * operationCount) {
            self.status = "Ожидание энергии";
            return;
        }
        class_2680 targetState = self.targetState(cell);
        for (int i = 0; i < operationCount; i++) {
            StructurePlan.Cell operationCell = self.orderedCell(self.cursor + i);
            class_2338 targetPos = self.target(operationCell);
            // Every cell of the group is checked before anything is placed, so a group is placed
            // whole or not at all.
            if (!world.method_22340(targetPos)) {
                self.status = "Ожидание загрузки участка";
                return;
            }
            if (!world.method_8320(targetPos).method_26215()) {
                self.running = false;
                self.status = "Место занято: " + targetPos.method_23854();
                self.sync();
                return;
            }
        }
        // All materials of the group must be in reserve; a shortfall stops the job instead of
        // placing anything.
        for (Map.Entry<class_1792, Integer> material : requiredMaterials.entrySet()) {
            if (self.reserve.getOrDefault(material.getKey(), 0) < material.getValue()) {
                self.running = false;
                self.status = "Повреждён резерв";
                self.sync();
                return;
            }
        }
        for (int i = 0; i < operationCount; i++) {
            StructurePlan.Cell operationCell = self.orderedCell(self.cursor + i);
            // If a later cell of the group fails, the ones already set are reverted in reverse and
            // nothing is charged; the same group is retried on a later tick.
            if (!world.method_8652(self.target(operationCell), self.targetState(operationCell), 18)) {
                for (int placed = i - 1; placed >= 0; placed--) {
                    world.method_8652(self.target(self.orderedCell(self.cursor + placed)),
                            class_2246.field_10124.method_9564(), 18);
                }
                return;
            }
        }
        // Runs only after every cell of the group is set, and records block-entity snapshots for
        // undo.
        for (int i = 0; i < operationCount; i++) {
            StructurePlan.Cell operationCell = self.orderedCell(self.cursor + i);
            world.method_8408(self.target(operationCell), operationCell.state().method_26204());
            // Snapshot block-entity data right after placement so undo can detect later changes.
            class_2586 entity = world.method_8321(self.target(operationCell));
            if (entity != null) self.initialBlockEntities.put(self.target(operationCell),
                    entity.method_38244());
        }
        // Claim only positions that still hold the placed state.
        for (int i = 0; i < operationCount; i++) {
            StructurePlan.Cell operationCell = self.orderedCell(self.cursor + i);
            if (world.method_8320(self.target(operationCell)).equals(self.targetState(operationCell)))
                ConstructionLedger.get(server).claim(self.target(operationCell), self.job);
        }
        // Example: 5 in reserve and 2 needed leaves 3; 5 needed removes the entry. The check above
        // guarantees every entry exists.
        requiredMaterials.forEach((item, count) -> self.reserve.compute(item, (key, value) ->
                value.equals(count) ? null : value - count));
        self.energy -= 100 * self.speed * operationCount;
        // cursor advances by the group size and scan follows it, so the next search starts after
        // this group.
        self.cursor += operationCount;
        self.scan = self.cursor;
        self.status = "Строительство";
        world.method_8396(null, pos, targetState.method_26231().method_10598(),
                class_3419.field_15245, 0.4F, 1.1F);
        // Finishing right after the last group avoids one idle tick.
        if (self.cursor == self.plan.cells().size()) self.finish(server);
        self.sync();
    }

    /** Moves the next placeable group to the cursor, scanning a bounded number of groups per tick. */
    private boolean selectSupportedGroup(class_3218 server) {
        // The search never starts behind the cursor, since cells before it are placed.
        scan = Math.max(cursor, scan);
        // At most 64 groups are examined per tick.
        for (int examined = 0; examined < 64 && scan < order.length; examined++) {
            StructurePlan.Cell cell = orderedCell(scan);
            // Groups are stepped over whole, so a paired cell is never split from its partner.
            int count = cell.partner() == null ? 1 : 2;
            class_2338 target = target(cell);
            for (int i = 0; i < count; i++) {
                class_2338 cellTarget = target(orderedCell(scan + i));
                // Unloaded positions pause the search without stopping the job; occupied ones stop
                // it.
                if (!field_11863.method_22340(cellTarget)) {
                    status = "Ожидание загрузки участка: " + cellTarget.method_23854();
                    return false;
                }
                if (!field_11863.method_8320(cellTarget).method_26215()) {
                    running = false;
                    status = "Место занято: " + cellTarget.method_23854();
                    sync();
                    return false;
                }
                // Each neighbouring position must be readable too, because the placement rule may
                // look at neighbouring support.
                for (class_2350 supportDirection : class_2350.values()) {
                    if (!field_11863.method_22340(cellTarget.method_10093(supportDirection))) {
                        status = "Ожидание загрузки опоры: " + cellTarget.method_23854();
                        return false;
                    }
                }
            }
            class_2680 state = targetState(cell);
            // A class_2346 block additionally needs gravity support below, as checked by
            // hasGravitySupport.
            boolean canPlace = state.method_26184(field_11863, target)
                    && (!(state.method_26204() instanceof class_2346)
                    || hasGravitySupport(field_11863, target));
            // For pairs whose block is not a class_2323, the partner's own placement rule must
            // also pass.
            if (canPlace && count == 2 && !(state.method_26204() instanceof class_2323)) {
                StructurePlan.Cell partner = orderedCell(scan + 1);
                canPlace = targetState(partner).method_26184(field_11863, target(partner));
            }
            if (canPlace) {
                if (scan != cursor) {
                    // Example: order [a,b,c,d,e], cursor 1, scan 3, group size 1 gives
                    // [a,d,b,c,e]; skipped groups shift right in their order and the chosen group
                    // moves to cursor.
                    int[] selected = Arrays.copyOfRange(order, scan, scan + count);
                    System.arraycopy(order, cursor, order, cursor + count, scan - cursor);
                    System.arraycopy(selected, 0, order, cursor, count);
                    orderDirty = true;
                }
                scan = cursor;
                return true;
            }
            // After 64 groups without success scan stays here, so the next tick resumes from this
            // point.
            scan += count;
        }
        // Reaching the end means no pending group is currently placeable, so the job stops and
        // names the cell at the cursor.
        if (scan >= order.length) {
            // No remaining group can be supported; report the block at the cursor.
            StructurePlan.Cell blocked = orderedCell(cursor);
            running = false;
            status = "Нет опоры: " + blocked.state().method_26204().method_9518().getString()
                    + " (" + target(blocked).method_23854() + "). "
                    + "Проверьте опору снизу, на стене или потолке";
            sync();
        } else {
            status = "Поиск блоков с готовой опорой";
        }
        return false;
    }

    /**
     * Example: a target above two class_2346 blocks resting on any other block has support; any
     * position in the stack matching class_2346.method_10128 means none.
     */
    private static boolean hasGravitySupport(class_1937 world, class_2338 target) {
        // Walk down through stacked gravity blocks to the first non-gravity support.
        class_2338 position = target.method_10074();
        while (world.method_24794(position)) {
            // An unreadable position counts as no support.
            if (!world.method_22340(position)) return false;
            class_2680 state = world.method_8320(position);
            if (class_2346.method_10128(state)) return false;
            if (!(state.method_26204() instanceof class_2346)) return true;
            position = position.method_10074();
        }
        return false;
    }

    /** Returns reserved materials to the linked storage as far as it accepts them. */
    private void returnUnused() {
        CompactStorageBlockEntity storage = storage();
        if (storage == null) return;
        // Each item is offered in one call; a partial insert lowers the entry by the accepted
        // amount, for example 10 left and 6 accepted leave 4.
        var iterator = reserve.entrySet().iterator();
        while (iterator.hasNext()) {
            var material = iterator.next();
            int inserted = (int) storage.insertFromLinkedDevice(
                    new class_1799(material.getKey()), material.getValue());
            if (inserted == material.getValue()) iterator.remove();
            else material.setValue(material.getValue() - inserted);
        }
    }

    private void finish(class_3218 world) {
        running = false;
        // Returns as much as the storage accepts; anything left keeps the job open.
        returnUnused();
        if (!reserve.isEmpty()) {
            status = "Завершено; ожидание возврата неиспользованных материалов";
            return;
        }
        // The ledger's claims for this job are released only once every reserved item has been
        // returned.
        ConstructionLedger.get(world).release(job);
        job = null;
        resetAllowed = true;
        initialBlockEntities.clear();
        status = "Постройка завершена" + (skipped == 0 ? "" : "; без опоры пропущено: " + skipped);
        sync();
    }

    private void undo(class_3218 server) {
        // Without a plan or job there is nothing to undo, so only the cancel flag is cleared.
        if (plan == null || job == null) {
            cancelling = false;
            return;
        }
        // An unfinished preparation is cancelled in the storage first; without a reachable storage
        // the cancel waits.
        if (preparing) {
            CompactStorageBlockEntity storage = storage();
            if (storage == null) {
                status = "Отмена: ожидание привязанного склада";
                return;
            }
            storage.cancelConstruction(job);
            preparing = false;
            preparation = null;
            preparationStorage = null;
        }
        ConstructionLedger ledger = ConstructionLedger.get(server);
        // Up to ten groups per tick are handled, working back from the most recently placed one.
        for (int batch = 0, groupStart; batch < 10 && cursor > 0; batch++) {
            // When the last placed cell is a secondary one, the group is that cell and its
            // partner, so pairs are undone together.
            groupStart = cursor - (orderedCell(cursor - 1).secondary() ? 2 : 1);
            boolean restore = true;
            for (int i = groupStart; i < cursor; i++) {
                StructurePlan.Cell cell = orderedCell(i);
                class_2338 pos = target(cell);
                // An unloaded position aborts this tick mid-way; cursor still points after the
                // group, so it is retried.
                if (!field_11863.method_22340(pos)) {
                    status = "Отмена: участок не загружен";
                    return;
                }
                // A block is only removed if the ledger still assigns it to this job, its state is
                // unchanged and any class_1263 inventory in it is empty by method_5442.
                if (!ledger.owns(pos, job) ||
                        !field_11863.method_8320(pos).equals(targetState(cell)) ||
                        field_11863.method_8321(pos) instanceof class_1263 inventory && !inventory.method_5442())
                    restore = false;
                class_2586 currentEntity = field_11863.method_8321(pos);
                if (currentEntity != null) {
                    class_2487 original = initialBlockEntities.get(pos);
                    // With a snapshot the data must match it exactly; without one, only class_2587
                    // and class_2595 entities are allowed.
                    if (original != null ? !original.equals(currentEntity.method_38244())
                            : !(currentEntity instanceof class_2587) &&
                            !(currentEntity instanceof class_2595)) restore = false;
                }
                // A door, bed or falling block on top that is not part of this job keeps the block.
                class_2680 support = field_11863.method_8320(pos.method_10084());
                if ((support.method_26204() instanceof class_2323
                        || support.method_26204() instanceof class_2244
                        || support.method_26204() instanceof class_2346)
                        && !ledger.owns(pos.method_10084(), job)) restore = false;
                // A block that a neighbour outside this job relies on is kept.
                if (supportsRetainedNeighbour(pos, ledger)) restore = false;
            }
            if (restore) {
                // Cells are cleared in reverse, and materials go back to reserve only for cells
                // that were actually cleared.
                for (int i = cursor - 1; i >= groupStart; i--) {
                    StructurePlan.Cell cell = orderedCell(i);
                    if (field_11863.method_8652(target(cell), class_2246.field_10124.method_9564(), 18))
                        cell.materials().forEach((item, count) ->
                                reserve.merge(item, count, Integer::sum));
                }
            }
            // The group leaves the ledger and snapshots whether or not it was removed; kept blocks
            // stay in the world and are no longer tracked.
            for (int i = groupStart; i < cursor; i++) {
                StructurePlan.Cell cell = orderedCell(i);
                ledger.changed(target(cell));
                initialBlockEntities.remove(target(cell));
                if (restore) field_11863.method_8408(target(cell), cell.state().method_26204());
            }
            // The cursor moves back even when the group was kept, so undo never stops on a block
            // it may not remove.
            cursor = groupStart;
        }
        // With every group undone, the reserve is returned to the storage the same way
        // returnUnused does, and the job only ends once nothing is left.
        if (cursor == 0) {
            CompactStorageBlockEntity storage = storage();
            if (storage != null) {
                var iterator = reserve.entrySet().iterator();
                while (iterator.hasNext()) {
                    var material = iterator.next();
                    int inserted = (int) storage.insertFromLinkedDevice(
                            new class_1799(material.getKey()), material.getValue());
                    if (inserted == material.getValue()) iterator.remove();
                    else material.setValue(material.getValue() - inserted);
                }
            }
            if (reserve.isEmpty()) {
                ledger.release(job);
                job = null;
                cancelling = false;
                resetAllowed = true;
                preparationCommitted = false;
                status = "Отменено";
            } else {
                status = "Возврат: нужен доступный склад со свободным местом";
            }
        }
        sync();
    }

    /** Drops the reserve and the card when the designer itself is removed from the world. */
    public void dropReserve() {
        // Only the first call on a server acts; later calls and ticks see dismantled.
        if (!(field_11863 instanceof class_3218 server) || dismantled) return;
        // Mark as dismantled first so later ticks do nothing.
        dismantled = true;
        // The job id is copied so the ledger can still be released after the field is cleared.
        UUID jobId = job;
        CompactStorageBlockEntity storage = storage();
        if (jobId != null) {
            ConstructionLedger ledger = ConstructionLedger.get(server);
            // A reachable storage cancels the job itself; otherwise a committed preparation is
            // given up through the ledger.
            if (storage != null) {
                storage.cancelConstruction(jobId);
            } else if (preparing && preparationCommitted) {
                // The linked storage is unavailable: let the ledger abandon the committed job.
                ledger.abandon(jobId);
            }
            ledger.release(jobId);
        }
        job = null;
        running = false;
        cancelling = false;
        preparing = false;
        preparationCommitted = false;
        sitePhase = 0;
        clearanceRequest = null;
        preparation = null;
        preparationStorage = null;
        initialBlockEntities.clear();
        // The reserve is copied and cleared before dropping so the items exist only as dropped
        // stacks.
        LinkedHashMap<class_1792, Integer> stored = new LinkedHashMap<>(reserve);
        reserve.clear();
        class_1799 storedCard = card;
        card = class_1799.field_8037;
        stored.forEach((item, count) -> {
            // Each item is split into stacks no larger than its method_7882 value; for example 150
            // with a value of 64 drops 64, 64 and 22.
            for (int left = count; left > 0; left -= Math.min(left, item.method_7882()))
                class_1264.method_5449(field_11863, field_11867.method_10263(),
                        field_11867.method_10264(), field_11867.method_10260(),
                        new class_1799(item, Math.min(left, item.method_7882())));
        });
        if (!storedCard.method_7960()) class_1264.method_5449(field_11863, field_11867.method_10263(),
                field_11867.method_10264(), field_11867.method_10260(), storedCard);
    }

    /**
     * Checks whether a neighbour outside this job would lose its support if the block were removed.
     * The removal is emulated through a view that reports air at that position; the world is not changed.
     */
    private boolean supportsRetainedNeighbour(class_2338 removed, ConstructionLedger ledger) {
        // Any single-argument call about the removed position that returns class_2680 or
        // class_3610 gets the empty values; default methods run through the proxy so they also see
        // this, and everything else goes to the real world.
        class_4538 withoutCandidate = (class_4538) Proxy.newProxyInstance(
                class_4538.class.getClassLoader(), new Class<?>[]{class_4538.class},
                (proxy, method, args) -> {
                    if (args != null && args.length == 1 && removed.equals(args[0])) {
                        if (method.getReturnType() == class_2680.class)
                            return class_2246.field_10124.method_9564();
                        if (method.getReturnType() == class_3610.class)
                            return class_3612.field_15906.method_15785();
                    }
                    if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
                    return method.invoke(field_11863, args);
                });
        for (class_2350 direction : class_2350.values()) {
            class_2338 neighbour = removed.method_10093(direction);
            // An unreadable neighbour is treated as needing support, so the block is kept.
            if (!field_11863.method_22340(neighbour)) return true;
            class_2680 state = field_11863.method_8320(neighbour);
            // Empty neighbours and neighbours placed by this same job do not prevent removal.
            if (state.method_26215() || ledger.owns(neighbour, job)) continue;
            try {
                // A neighbour that passes its placement rule now but fails it in the view without
                // the block would lose its support.
                if (state.method_26184(field_11863, neighbour) && !state.method_26184(withoutCandidate, neighbour))
                    return true;
            } catch (RuntimeException incompatibleModRule) {
                // A failing placement rule is treated as support, keeping the block.
                return true;
            }
        }
        return false;
    }

    private void sync() {
        // Called after every change the save or client must see; it marks the entity changed and
        // notifies the world at this position.
        method_5431();
        if (field_11863 != null) field_11863.method_8413(field_11867, method_11010(), method_11010(), 2);
    }

    public class_2622 toUpdatePacket() {
        // Both dirty flags are cleared once the payload is built, so the plan and order are sent
        // only once per change.
        return class_2622.method_39026(this, entity -> {
            class_2487 payload = clientState(planDirty, orderDirty);
            planDirty = false;
            orderDirty = false;
            return payload;
        });
    }

    /** Client state; the plan and order are included only when requested. */
    private class_2487 clientState(boolean includePlan, boolean includeOrder) {
        class_2487 nbt = new class_2487();
        // StatusOnly makes method_11014 take the short client path instead of the full load.
        nbt.method_10556("StatusOnly", true);
        nbt.method_10569("Speed", speed);
        nbt.method_10569("Cursor", cursor);
        nbt.method_10569("Energy", energy);
        nbt.method_10556("Running", running);
        nbt.method_10556("Cancelling", cancelling);
        writePreparation(nbt);
        nbt.method_10556("HasJob", job != null);
        nbt.method_10582("Status", status);
        nbt.method_10556("ResetAllowed", resetAllowed);
        writeSite(nbt);
        // PlanIncluded true without a Plan tag tells the client the plan was cleared.
        nbt.method_10556("PlanIncluded", includePlan);
        if (includePlan && plan != null) nbt.method_10566("Plan", plan.toCompactNbt());
        if (includeOrder) nbt.method_10539("PlacementOrder", order);
        return nbt;
    }

    /**
     * The initial chunk data always carries the plan and the order, since the client has nothing
     * yet.
     */
    @Override public class_2487 method_16887() { return clientState(true, true); }

    @Override
    protected void method_11007(class_2487 nbt) {
        super.method_11007(nbt);
        nbt.method_10566("Card", card.method_7953(new class_2487()));
        if (owner != null) nbt.method_25927("Owner", owner);
        if (job != null) nbt.method_25927("Job", job);
        if (builder != null) nbt.method_25927("Builder", builder);
        nbt.method_10569("Skipped", skipped);
        class_2499 tiles = new class_2499();
        initialBlockEntities.forEach((pos, data) -> {
            class_2487 value = new class_2487();
            // The position is stored as a packed long and the data as a copy, so later edits to
            // the map do not change the written tag.
            value.method_10544("Pos", pos.method_10063());
            value.method_10566("Data", data.method_10553());
            tiles.add(value);
        });
        if (!tiles.isEmpty()) nbt.method_10566("InitialBlockEntities", tiles);
        if (plan != null) nbt.method_10566("Plan", plan.toCompactNbt());
        nbt.method_10539("PlacementOrder", order);
        nbt.method_10569("Speed", speed);
        nbt.method_10569("Cursor", cursor);
        nbt.method_10569("Energy", energy);
        nbt.method_10556("Running", running);
        nbt.method_10556("Cancelling", cancelling);
        nbt.method_10582("Status", status);
        nbt.method_10556("ResetAllowed", resetAllowed);
        writeSite(nbt);
        writePreparation(nbt);
        class_2499 entries = new class_2499();
        reserve.forEach((item, amount) -> {
            class_2487 value = new class_2487();
            // Items are saved by registry id string and resolved again when loading.
            value.method_10582("Item", class_7923.field_41178.method_10221(item).toString());
            value.method_10569("Count", amount);
            entries.add(value);
        });
        nbt.method_10566("Reserve", entries);
    }

    @Override
    public void method_11014(class_2487 nbt) {
        // Client path: only the fields in clientState are applied, and the full-save fields are
        // left as they are.
        if (nbt.method_10577("StatusOnly")) {
            // A status packet that announces a plan but carries none clears the current plan.
            if (nbt.method_10577("PlanIncluded") && !nbt.method_10545("Plan")) {
                plan = null;
                resetOrder();
            }
            if (nbt.method_10545("Plan")) {
                try {
                    plan = StructurePlan.parse(nbt.method_10562("Plan"));
                    resetOrder();
                } catch (IllegalArgumentException ignored) {
                }
            }
            // Read after any new plan, because readOrder checks the saved order against the
            // current plan's size.
            if (nbt.method_10545("PlacementOrder")) readOrder(nbt);
            speed = class_3532.method_15340(nbt.method_10550("Speed"), 1, 10);
            cursor = nbt.method_10550("Cursor");
            energy = nbt.method_10550("Energy");
            running = nbt.method_10577("Running");
            cancelling = nbt.method_10577("Cancelling");
            status = nbt.method_10558("Status");
            readPreparation(nbt);
            // The client only needs to know whether a job exists, so a fixed placeholder id stands
            // for it.
            job = nbt.method_10577("HasJob") ? new UUID(0, 1) : null;
            resetAllowed = nbt.method_10577("ResetAllowed");
            readSite(nbt);
            return;
        }
        super.method_11014(nbt);
        card = class_1799.method_7915(nbt.method_10562("Card"));
        owner = nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null;
        job = nbt.method_25928("Job") ? nbt.method_25926("Job") : null;
        builder = nbt.method_25928("Builder") ? nbt.method_25926("Builder") : null;
        skipped = nbt.method_10550("Skipped");
        initialBlockEntities.clear();
        class_2499 tiles = nbt.method_10554("InitialBlockEntities", 10);
        // At most 32768 snapshots are read.
        for (int i = 0; i < Math.min(32768, tiles.size()); i++) {
            class_2487 value = tiles.method_10602(i);
            initialBlockEntities.put(class_2338.method_10092(value.method_10537("Pos")),
                    value.method_10562("Data").method_10553());
        }
        // The plan is cleared first, so unreadable plan data leaves none loaded.
        plan = null;
        if (nbt.method_10545("Plan")) try {
            plan = StructurePlan.parse(nbt.method_10562("Plan"));
        } catch (IllegalArgumentException ignored) {
        }
        speed = class_3532.method_15340(nbt.method_10550("Speed"), 1, 10);
        energy = class_3532.method_15340(nbt.method_10550("Energy"), 0, CAPACITY);
        // cursor is clamped to the plan size, and to 0 without a plan.
        cursor = class_3532.method_15340(nbt.method_10550("Cursor"), 0, plan == null ? 0 : plan.cells().size());
        readOrder(nbt);
        // A loaded job only keeps running if a plan exists and cells remain.
        running = nbt.method_10577("Running") && plan != null && cursor < plan.cells().size();
        cancelling = nbt.method_10577("Cancelling");
        status = nbt.method_10558("Status");
        readPreparation(nbt);
        // The check future is not saved, so a check shown as running would never finish; it goes
        // back to idle.
        if (materialsCheckState == 1) materialsCheckState = 0;
        // Without the key, reset is only allowed when no job exists and nothing has been placed.
        resetAllowed = nbt.method_10545("ResetAllowed") ? nbt.method_10577("ResetAllowed")
                : job == null && cursor == 0;
        // Read after the job and plan, since readSite forces phase 0 when either is missing.
        readSite(nbt);
        reserve.clear();
        class_2499 entries = nbt.method_10554("Reserve", 10);
        for (int i = 0; i < entries.size(); i++) {
            class_2487 value = entries.method_10602(i);
            class_1792 item = class_7923.field_41178.method_10223(new class_2960(value.method_10558("Item")));
            // Entries that resolve to class_1802.field_8162 or have a non-positive count are
            // skipped.
            if (item != class_1802.field_8162 && value.method_10550("Count") > 0)
                reserve.put(item, value.method_10550("Count"));
        }
    }

    private void readOrder(class_2487 nbt) {
        // The default order is set first, so every rejection below leaves the identity order.
        resetOrder();
        int[] saved = nbt.method_10561("PlacementOrder");
        // The saved order must cover exactly the current plan's cells.
        if (saved.length != order.length) return;
        BitSet seen = new BitSet(saved.length);
        // Every index must be in range and appear once, making the array a permutation.
        for (int index : saved) {
            // Ignore invalid save data and keep the default order.
            if (index < 0 || index >= saved.length || seen.get(index)) return;
            seen.set(index);
        }
        for (int i = 0; i < saved.length; i++) {
            StructurePlan.Cell value = plan.cells().get(saved[i]);
            // A group may not begin with a secondary cell; for example with cell 1 the partner of
            // cell 0, [1,0] is rejected and [0,1] accepted.
            if (value.secondary()) return;
            // A paired cell must be followed directly by its partner, which is then skipped.
            if (value.partner() != null && (i + 1 >= saved.length
                    || !value.partner().equals(plan.cells().get(saved[++i]).pos()))) return;
        }
        order = saved;
    }

    private void writeSite(class_2487 nbt) {
        nbt.method_10569("SitePhase", sitePhase);
        nbt.method_10569("SiteIndex", siteIndex);
        nbt.method_10569("SiteObstacles", siteObstacles);
        nbt.method_10569("SiteRemoved", siteRemoved);
        nbt.method_10569("ClearedBlocks", clearedBlocks);
        nbt.method_10556("SiteDeferred", siteDeferred);
        // The builder is written under this key only during site work; readSite then restores it
        // from here.
        if (sitePhase != 0 && builder != null) nbt.method_25927("SitePlayer", builder);
        if (clearanceRequest != null) nbt.method_25927("ClearanceRequest", clearanceRequest);
    }

    private void readSite(class_2487 nbt) {
        // Site work needs both a plan and a job; otherwise the phase is 0, and the index is
        // clamped to the site volume.
        sitePhase = plan == null || job == null ? 0
                : class_3532.method_15340(nbt.method_10550("SitePhase"), 0, 3);
        siteIndex = class_3532.method_15340(nbt.method_10550("SiteIndex"), 0, siteVolume());
        siteObstacles = Math.max(0, nbt.method_10550("SiteObstacles"));
        siteRemoved = Math.max(0, nbt.method_10550("SiteRemoved"));
        clearedBlocks = Math.max(0, nbt.method_10550("ClearedBlocks"));
        siteDeferred = nbt.method_10577("SiteDeferred");
        if (nbt.method_25928("SitePlayer")) builder = nbt.method_25926("SitePlayer");
        // A clearance id is only kept while the phase awaits confirmation.
        clearanceRequest = sitePhase == 2 && nbt.method_25928("ClearanceRequest")
                ? nbt.method_25926("ClearanceRequest") : null;
    }

    /** Once per second, drives the material preparation in the linked storage. */
    private void prepareMaterials(class_3218 world) {
        // Nothing happens while paused or without a job.
        if (!running || job == null) return;
        preparationClock++;
        // Only every twentieth call does work, which is once a second when called every tick.
        if (preparationClock % 20 != 0) return;
        CompactStorageBlockEntity storage = storage();
        if (storage == null) {
            status = "Ожидание привязанного склада";
            return;
        }
        class_3222 player = builder == null ? null : world.method_8503().method_3760()
                .method_14602(builder);
        if (player == null || !storage.canAccess(player)) {
            status = "Ожидание игрока с доступом к складу";
            return;
        }
        // When the storage holds this job's finished construction it is taken into reserve; null
        // means it is not ready yet and the storage's status is shown.
        if (storage.ownsConstruction(job)) {
            Map<class_1792, Integer> claimed = storage.takeConstruction(job);
            if (claimed == null) {
                status = storage.constructionStatus(job);
                return;
            }
            reserve.putAll(claimed);
            preparing = false;
            status = "Строительство";
            sync();
            return;
        }
        // A committed preparation the storage no longer owns was cancelled there, so the job
        // stops; resuming clears the flag and a new calculation starts.
        if (preparationCommitted) {
            running = false;
            status = "Изготовление отменено на складе; нажмите продолжить для нового расчёта";
            sync();
            return;
        }
        if (preparation != null) {
            // A pending calculation only updates the status until the future is done.
            if (!preparation.isDone()) {
                status = "Расчёт материалов в фоне";
                return;
            }
            if (preparation.isCompletedExceptionally()) {
                preparation = null;
                running = false;
                status = "Ошибка расчёта материалов; попробуйте продолжить";
                sync();
                return;
            }
            CompactStorageBlockEntity.ConstructionPreparation result = preparation.getNow(null);
            preparation = null;
            // A result from a previously linked storage is discarded, and the next second starts a
            // new calculation for the current one.
            if (preparationStorage != storage) {
                // The result belongs to a previously linked storage; a new check follows.
                preparationStorage = null;
                return;
            }
            if (result == null) {
                status = "Расчёт не завершён; нажмите продолжить";
                running = false;
                sync();
                return;
            }
            materials = result.materials();
            missing = result.missing();
            unavailableBlocks = result.unavailableTargets();
            // The preparation result also refreshes the material lists, so they match what the
            // storage can supply.
            materialsCheckState = result.error().startsWith("Расчёт не завершён")
                    ? 3 : 2;
            materialsCheckMessage = materialsCheckState == 3
                    ? "Расчёт не завершён; нажмите «Обновить»" : "Проверено";
            // Without a prepared construction the result's error becomes the status and the job
            // stops.
            if (result.prepared() == null) {
                status = result.error();
                running = false;
                sync();
                return;
            }
            // If the commit is refused the job keeps running, and with preparation cleared the
            // next second requests a new calculation.
            if (!storage.commitConstruction(player, job, this, result)) {
                status = "Склад изменился; повторная подготовка";
                sync();
                return;
            }
            preparationCommitted = true;
            status = "Изготовление блоков на складе";
            sync();
            return;
        }
        // A new calculation waits for a free storage queue and for storage power, without stopping
        // the job.
        if (storage.constructionBusy()) {
            status = "Ожидание освобождения очереди склада";
            return;
        }
        if (!storage.isPowered()) {
            status = "Ожидание энергии склада";
            return;
        }
        preparationStorage = storage;
        preparation = storage.prepareConstructionAsync(player, requirements());
        status = "Расчёт материалов в фоне";
        sync();
    }

    private void writePreparation(class_2487 nbt) {
        // Shared by the full save and the client packet, so both carry the same preparation and
        // check state.
        nbt.method_10556("Preparing", preparing);
        nbt.method_10556("PreparationCommitted", preparationCommitted);
        nbt.method_10566("ConstructionMaterials", writeEntries(materials));
        nbt.method_10566("ConstructionMissing", writeEntries(missing));
        nbt.method_10569("MaterialsCheckState", materialsCheckState);
        nbt.method_10582("MaterialsCheckMessage", materialsCheckMessage);
        class_2499 unavailable = new class_2499();
        for (class_1792 item : unavailableBlocks)
            unavailable.add(class_2519.method_23256(
                    class_7923.field_41178.method_10221(item).toString()));
        nbt.method_10566("UnavailableBlocks", unavailable);
    }

    private static class_2499 writeEntries(List<StoredEntry> values) {
        class_2499 result = new class_2499();
        for (StoredEntry value : values) {
            class_2487 nbt = new class_2487();
            nbt.method_10566("Stack", value.stack().method_7953(new class_2487()));
            // Counts are written as longs and read back with the matching long getter.
            nbt.method_10544("Count", value.count());
            result.add(nbt);
        }
        return result;
    }

    private void readPreparation(class_2487 nbt) {
        preparing = nbt.method_10577("Preparing");
        preparationCommitted = nbt.method_10577("PreparationCommitted");
        materials = readEntries(nbt, "ConstructionMaterials");
        missing = readEntries(nbt, "ConstructionMissing");
        // The check state is clamped to 0..3 and the unavailable list is capped at 4096 entries.
        materialsCheckState = class_3532.method_15340(
                nbt.method_10550("MaterialsCheckState"), 0, 3);
        materialsCheckMessage = nbt.method_10558("MaterialsCheckMessage");
        class_2499 unavailable = nbt.method_10554("UnavailableBlocks", 8);
        List<class_1792> parsed = new ArrayList<>();
        for (int i = 0; i < Math.min(unavailable.size(), 4096); i++) {
            class_2960 id = class_2960.method_12829(unavailable.method_10608(i));
            // Only ids that parse and exist in the item registry are kept.
            if (id != null && class_7923.field_41178.method_10250(id))
                parsed.add(class_7923.field_41178.method_10223(id));
        }
        unavailableBlocks = List.copyOf(parsed);
    }

    private static List<StoredEntry> readEntries(class_2487 nbt, String key) {
        List<StoredEntry> result = new ArrayList<>();
        class_2499 list = nbt.method_10554(key, 10);
        // At most 32768 entries are read; empty stacks and non-positive counts are skipped, and an
        // unmodifiable list is returned.
        for (int i = 0; i < Math.min(list.size(), 32768); i++) {
            class_2487 value = list.method_10602(i);
            class_1799 stack = class_1799.method_7915(value.method_10562("Stack"));
            if (!stack.method_7960() && value.method_10537("Count") > 0)
                result.add(new StoredEntry(stack, value.method_10537("Count")));
        }
        return List.copyOf(result);
    }

    @Override public class_2561 method_5476() {
        return class_2561.method_43471("block.ozzz_digital_storage.project_designer");
    }

    @Override
    public class_1703 createMenu(int syncId, class_1661 inventory, class_1657 player) {
        return new ProjectDesignerScreenHandler(syncId, inventory, this);
    }

    @Override
    public void writeScreenOpeningData(class_3222 player, class_2540 buf) {
        // Only the block position is sent for opening the screen.
        buf.method_10807(field_11867);
    }

    /**
     * A single slot holding the card; every slot index refers to it.
     */
    @Override public int method_5439() { return 1; }
    @Override public boolean method_5442() { return card.method_7960(); }
    @Override public class_1799 method_5438(int slot) { return card; }
    @Override
    public class_1799 method_5434(int slot, int amount) {
        // While a job exists the card cannot be taken out, since it links the job's storage.
        if (hasJob()) return class_1799.field_8037;
        class_1799 result = card.method_7971(amount);
        sync();
        return result;
    }
    /**
     * Removing the slot's contents goes through method_5434 with amount 1, including its job
     * check.
     */
    @Override public class_1799 method_5441(int slot) { return method_5434(slot, 1); }
    @Override
    public void method_5447(int slot, class_1799 stack) { if (!hasJob()) { card = stack; sync(); } }
    @Override
    public boolean method_5437(int slot, class_1799 stack) {
        // Only a bound receiver-link card is accepted, and only when no job exists.
        return !hasJob()
                && stack.method_31574(CompactStorageMod.RECEIVER_LINK_CARD)
                && ReceiverLinkCardItem.isBound(stack);
    }
    @Override
    public boolean method_5443(class_1657 player) {
        // The entity must still be at its position and the player within a distance value of 64;
        // on the server access is also checked, on the client it is not.
        return field_11863 != null && field_11863.method_8321(field_11867) == this
                && player.method_5707(class_243.method_24953(field_11867)) <= 64
                && (field_11863.field_9236 || canAccess(player));
    }
    /**
     * Clearing the slot is ignored while a job exists.
     */
    @Override public void method_5448() { if (!hasJob()) { card = class_1799.field_8037; sync(); } }
    @Override public class_2596 method_38235() { return toUpdatePacket(); }
}
