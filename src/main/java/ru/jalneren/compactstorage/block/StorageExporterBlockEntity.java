/*
 * Links this block to a remote storage through a card in one slot and exports items matching a
 * one-item filter from that storage into neighbouring inventories. Each server tick, serverTick
 * refreshes the cached linkedStorage when needed. It then prices the move by dimension and lets
 * pushOneStack try each adjacent side inside a transaction. Energy is charged only after a
 * committed transfer. Writes to or removals from the card slot clear the cache so the link is
 * rebuilt; owner data and both slots persist through method_11007 and method_11014.
 */
package ru.jalneren.compactstorage.block;

import java.util.UUID;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1264;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2371;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.item.ReceiverLinkCardItem;
import ru.jalneren.compactstorage.screen.StorageExporterScreenHandler;

/**
 * Acts both as the screen factory and as the two-slot container the screen handler works on, so
 * createMenu passes this object itself.
 */
public final class StorageExporterBlockEntity extends class_2586 implements ExtendedScreenHandlerFactory, class_1263 {

    /**
     * Slot 0 holds the card whose dimension and position refreshLink reads; slot 1 holds the
     * filter imprint. INVENTORY_SIZE must stay 2 to match the backing list and method_5439.
     */
    public static final int LINK_CARD_SLOT = 0;
    public static final int FILTER_SLOT = 1;
    public static final int INVENTORY_SIZE = 2;

    /**
     * Costs are per second and are divided by 20 in getTransferEnergyPerTick: 60 gives 3 per tick
     * and 180 gives 9. A value not divisible by 20 loses its remainder.
     */
    private static final long SAME_DIMENSION_ENERGY_PER_SECOND = 60L;
    private static final long CROSS_DIMENSION_ENERGY_PER_SECOND = 180L;

    private final class_2371<class_1799> inventory = class_2371.method_10213(INVENTORY_SIZE, class_1799.field_8037);
    private UUID ownerUuid;
    private String ownerName = "";
    /**
     * Not saved, so the 20-tick refresh phase restarts after a reload.
     */
    private long ticks;

    /**
     * Not saved; it is rebuilt by refreshLink and stays null while the card is unbound, the target
     * is unloaded or the target holds no CompactStorageBlockEntity.
     */
    @Nullable
    private CompactStorageBlockEntity linkedStorage;

    public StorageExporterBlockEntity(class_2338 pos, class_2680 state) {
        super(CompactStorageMod.STORAGE_EXPORTER_BLOCK_ENTITY, pos, state);
    }

    public static void serverTick(class_1937 world, class_2338 pos, class_2680 state, StorageExporterBlockEntity blockEntity) {
        // Instances in any other world type return here, so linking and transfers run only on a
        // class_3218 world.
        if (!(world instanceof class_3218 serverWorld)) {
            return;
        }

        blockEntity.ticks++;
        // Also rechecks every 20 ticks while a link is cached, at ticks 20, 40 and so on, so a
        // changed target is noticed within that interval.
        if (blockEntity.linkedStorage == null || blockEntity.linkedStorage.method_11015() || blockEntity.ticks % 20L == 0L) {
            blockEntity.refreshLink(serverWorld, false);
        }

        // An empty filter disables export entirely.
        if (blockEntity.linkedStorage == null || blockEntity.inventory.get(FILTER_SLOT).method_7960()) {
            return;
        }

        long energy = blockEntity.getTransferEnergyPerTick(serverWorld);
        // The check happens before the move and the charge after it, so a tick where no neighbour
        // takes anything costs nothing.
        if (!blockEntity.linkedStorage.hasEnergyForLinkedDevice(energy)) {
            return;
        }

        if (blockEntity.pushOneStack(serverWorld)) {
            blockEntity.linkedStorage.takeEnergyForLinkedDevice(energy);
        }
    }

    /**
     * Returns true after the first side that accepts items and for which the storage yields
     * exactly the accepted amount, so at most one side is served per tick.
     */
    private boolean pushOneStack(class_3218 sourceWorld) {
        class_1799 filter = this.inventory.get(FILTER_SLOT);
        // Asks for up to the filter's method_7914 count without removing anything; an empty
        // preview means nothing matching is available.
        class_1799 preview = this.linkedStorage.previewExtract(filter, filter.method_7914());
        if (preview.method_7960()) {
            return false;
        }

        ItemVariant variant = ItemVariant.of(preview);
        for (class_2350 direction : class_2350.values()) {
            // Looks up the neighbour's storage on its face that touches this block, hence the
            // opposite direction.
            Storage<ItemVariant> target = ItemStorage.SIDED.find(sourceWorld, this.field_11867.method_10093(direction), direction.method_10153());
            if (target == null) {
                continue;
            }

            // The insert runs inside the outer transaction, so leaving the block without commit
            // aborts it and undoes the neighbour's insertion.
            try (Transaction transaction = Transaction.openOuter()) {
                long accepted = target.insert(variant, preview.method_7947(), transaction);
                if (accepted <= 0) {
                    continue;
                }
                // The extract happens outside the transaction, so a short result is put back by
                // hand before trying the next side. For example, if a neighbour accepts 64 and the
                // storage yields 40, those 40 are reinserted and the insert of 64 is rolled back.
                class_1799 extracted = this.linkedStorage.extract(preview, accepted);
                if (extracted.method_7960() || extracted.method_7947() != accepted) {
                    if (!extracted.method_7960()) {
                        this.linkedStorage.insertFromLinkedDevice(extracted, extracted.method_7947());
                    }
                    continue;
                }

                transaction.commit();
                // Logs the move with a one-count form of the stack as the item and the moved
                // amount.
                this.linkedStorage.logAutomation("Экспортёр", extracted.method_46651(1), extracted.method_7947());
                this.method_5431();
                return true;
            }
        }

        return false;
    }

    private void refreshLink(class_3218 sourceWorld, boolean loadChunk) {
        // The cache is cleared first, so every early return below leaves the exporter unlinked.
        this.linkedStorage = null;
        class_1799 card = this.inventory.get(LINK_CARD_SLOT);
        class_2960 dimension = ReceiverLinkCardItem.getDimensionId(card);
        class_2338 target = ReceiverLinkCardItem.getPosition(card);
        if (dimension == null || target == null) {
            return;
        }

        // Resolves the card's dimension id to a world on the same server; an unknown id gives
        // null.
        class_3218 targetWorld = sourceWorld.method_8503().method_3847(class_5321.method_29179(class_7924.field_41223, dimension));
        if (targetWorld == null) {
            return;
        }
        // canAccess passes true to load the target chunk. The tick path passes false and gives up
        // unless the chunk at block x and z shifted right by 4 is reported by method_12123; x 37
        // and z -1 give chunk 2, -1.
        if (loadChunk) {
            targetWorld.method_22350(target);
        } else if (!targetWorld.method_14178().method_12123(target.method_10263() >> 4, target.method_10260() >> 4)) {
            return;
        }

        // Any other block entity at the target leaves the link null.
        if (targetWorld.method_8321(target) instanceof CompactStorageBlockEntity storage) {
            this.linkedStorage = storage;
        }
    }

    private long getTransferEnergyPerTick(class_3218 sourceWorld) {
        // A storage whose world is null counts as cross-dimension and pays the higher rate.
        boolean same = this.linkedStorage != null
                && this.linkedStorage.method_10997() != null
                && this.linkedStorage.method_10997().method_27983().equals(sourceWorld.method_27983());
        return (same ? SAME_DIMENSION_ENERGY_PER_SECOND : CROSS_DIMENSION_ENERGY_PER_SECOND) / 20L;
    }

    public void claimOwnerIfAbsent(@Nullable class_1657 player) {
        // Only the first non-null player becomes owner; later calls change nothing.
        if (this.ownerUuid == null && player != null) {
            this.ownerUuid = player.method_5667();
            this.ownerName = player.method_7334().getName();
            this.method_5431();
        }
    }

    public boolean isOwner(@Nullable class_1657 player) {
        return player != null && this.ownerUuid != null && this.ownerUuid.equals(player.method_5667());
    }

    public boolean canAccess(@Nullable class_1657 player) {
        if (player == null) {
            return false;
        }
        // A stale cache is rebuilt with chunk loading, so rights granted by the linked storage can
        // be checked even when ticks skipped an unloaded target.
        if ((this.linkedStorage == null || this.linkedStorage.method_11015()) && this.field_11863 instanceof class_3218 serverWorld) {
            this.refreshLink(serverWorld, true);
        }
        // Grants access when no owner is set, to the owner, or to any player the live linked
        // storage admits.
        return this.ownerUuid == null || isOwner(player)
                || this.linkedStorage != null
                && !this.linkedStorage.method_11015()
                && this.linkedStorage.canAccess(player);
    }

    public boolean isLinked() {
        return this.linkedStorage != null && !this.linkedStorage.method_11015();
    }

    /**
     * Only the card is dropped at the block position; the filter imprint is discarded by the
     * clear, just as removal never hands it out.
     */
    public void dropContents(class_3218 world) {
        class_1799 card = this.inventory.get(LINK_CARD_SLOT);
        if (!card.method_7960()) {
            class_1264.method_5449(world, this.field_11867.method_10263(), this.field_11867.method_10264(), this.field_11867.method_10260(), card.method_7972());
        }
        this.inventory.clear();
    }

    @Override
    public class_2561 method_5476() {
        return class_2561.method_43471("block.ozzz_digital_storage.storage_exporter");
    }

    @Override
    @Nullable
    public class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 player) {
        return new StorageExporterScreenHandler(syncId, playerInventory, this);
    }

    @Override
    public void writeScreenOpeningData(class_3222 player, class_2540 buf) {
        buf.method_10807(this.field_11867);
    }

    @Override
    protected void method_11007(class_2487 nbt) {
        super.method_11007(nbt);
        class_1262.method_5426(nbt, this.inventory);
        if (this.ownerUuid != null) {
            nbt.method_25927("Owner", this.ownerUuid);
        }
        if (!this.ownerName.isBlank()) {
            nbt.method_10582("OwnerName", this.ownerName);
        }
    }

    @Override
    public void method_11014(class_2487 nbt) {
        super.method_11014(nbt);
        class_1262.method_5429(nbt, this.inventory);
        this.ownerUuid = nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null;
        this.ownerName = nbt.method_10558("OwnerName");
        // Forces a loaded filter down to a count of one, whatever count was saved.
        if (!this.inventory.get(FILTER_SLOT).method_7960()) {
            this.inventory.get(FILTER_SLOT).method_7939(1);
        }
    }

    @Override
    public int method_5439() {
        return INVENTORY_SIZE;
    }

    @Override
    public boolean method_5442() {
        return this.inventory.stream().allMatch(class_1799::method_7960);
    }

    @Override
    public class_1799 method_5438(int slot) {
        return this.inventory.get(slot);
    }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        // Taking anything from the card slot drops the cached link, so the next tick refreshes it
        // from whatever card remains. The filter imprint is never taken out as an item.
        class_1799 result = slot == FILTER_SLOT ? class_1799.field_8037 : class_1262.method_5430(this.inventory, slot, amount);
        if (!result.method_7960()) {
            if (slot == LINK_CARD_SLOT) {
                this.linkedStorage = null;
            }
            this.method_5431();
        }
        return result;
    }

    @Override
    public class_1799 method_5441(int slot) {
        class_1799 result = slot == FILTER_SLOT ? class_1799.field_8037 : class_1262.method_5428(this.inventory, slot);
        if (!result.method_7960()) {
            if (slot == LINK_CARD_SLOT) {
                this.linkedStorage = null;
            }
            this.method_5431();
        }
        return result;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        // Empty stacks are always accepted and clear the slot. The filter slot takes the imprint
        // the screen handler writes. Any other non-empty stack that fails method_5437 is ignored
        // silently.
        if (!stack.method_7960() && slot != FILTER_SLOT && !this.method_5437(slot, stack)) {
            return;
        }
        // Stores method_46651(1) of the stack, so a stack with a larger count is held as one.
        this.inventory.set(slot, stack.method_7960() ? class_1799.field_8037 : stack.method_46651(1));
        // Any write to the card slot drops the cached link, even when it puts back the same card.
        if (slot == LINK_CARD_SLOT) {
            this.linkedStorage = null;
        }
        this.method_5431();
    }

    @Override
    public boolean method_5443(class_1657 player) {
        // Besides access rights, requires this exact object to still be at its position and the
        // player to be within 64.0 of its centre by method_5707.
        return this.canAccess(player)
                && this.field_11863 != null
                && this.field_11863.method_8321(this.field_11867) == this
                && player.method_5707(class_243.method_24953(this.field_11867)) <= 64.0D;
    }

    @Override
    public void method_5448() {
        // Clears both slots, the imprint included, and drops the link.
        this.inventory.clear();
        this.linkedStorage = null;
        this.method_5431();
    }

    @Override
    public boolean method_5437(int slot, class_1799 stack) {
        // The card slot accepts only a bound receiver link card. The filter slot holds an imprint
        // set through the screen and takes no inserted items, and any other slot index is refused.
        return slot == LINK_CARD_SLOT
                && stack.method_31574(CompactStorageMod.RECEIVER_LINK_CARD) && ReceiverLinkCardItem.isBound(stack);
    }
}
