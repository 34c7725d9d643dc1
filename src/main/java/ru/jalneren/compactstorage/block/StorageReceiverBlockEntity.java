/*
 * Block entity for a receiver that forwards items and fluids into a linked compact storage block,
 * which it finds through a bound card in slot 0. Pipes insert into the input slot, or into a
 * per-variant fluid buffer, through two insert-only Fabric transfer storages whose snapshots roll
 * back on abort. Each server tick resolves the link again when needed, checks the linked storage's
 * energy, then pushes the input stack and every buffered fluid, paying energy only if something
 * moved. Changing the card slot drops the cached link. Ownership and the link together decide who
 * may open the screen.
 */
package ru.jalneren.compactstorage.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1264;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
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
import ru.jalneren.compactstorage.screen.StorageReceiverScreenHandler;

public final class StorageReceiverBlockEntity extends class_2586 implements ExtendedScreenHandlerFactory, class_1263 {
	public static final int LINK_CARD_SLOT = 0;
	public static final int INPUT_SLOT = 1;
	public static final int INVENTORY_SIZE = 2;

	/**
	 * Upper limit for each fluid variant in the buffer: ten of the 81000-unit amounts that the
	 * fluid log counts as one bucket.
	 */
	private static final long FLUID_BUFFER_PER_TYPE = 810000L;
	/**
	 * Per-second costs; getTransferEnergyPerTick divides them by 20, so a tick costs 3 in the same
	 * dimension and 9 across dimensions.
	 */
	private static final long SAME_DIMENSION_ENERGY_PER_SECOND = 60L;
	private static final long CROSS_DIMENSION_ENERGY_PER_SECOND = 180L;

	private final class_2371<class_1799> inventory = class_2371.method_10213(INVENTORY_SIZE, class_1799.field_8037);
	/**
	 * Insertion order is kept, so transferFluids and the fluid views walk variants in the order
	 * they first arrived.
	 */
	private final Map<FluidVariant, Long> fluidBuffer = new LinkedHashMap<>();
	private final Storage<ItemVariant> externalItems = new ReceiverItemStorage();
	private final Storage<FluidVariant> externalFluids = new ReceiverFluidStorage();
	private UUID ownerUuid;
	private String ownerName = "";
	/**
	 * Counts server ticks only; used to re-resolve the link every 20 ticks.
	 */
	private long ticks;
	@Nullable
	private CompactStorageBlockEntity linkedStorage;

	public StorageReceiverBlockEntity(class_2338 pos, class_2680 state) {
		super(CompactStorageMod.STORAGE_RECEIVER_BLOCK_ENTITY, pos, state);
	}

	public static void serverTick(class_1937 world, class_2338 pos, class_2680 state, StorageReceiverBlockEntity receiver) {
		if (!(world instanceof class_3218 serverWorld)) {
			return;
		}

		receiver.ticks++;
		// Re-resolve when there is no link, when the cached storage reports method_11015, or once
		// every 20 ticks so a replaced or moved target is picked up.
		if (receiver.linkedStorage == null || receiver.linkedStorage.method_11015() || receiver.ticks % 20L == 0L) {
			// Passing false means an unloaded target chunk simply leaves the link null for this
			// tick.
			receiver.refreshLink(serverWorld, false);
		}

		if (receiver.linkedStorage == null) {
			return;
		}

		long energyPerTick = receiver.getTransferEnergyPerTick(serverWorld);
		// Both transfers are skipped unless the storage can cover one tick of cost.
		if (!receiver.linkedStorage.hasEnergyForLinkedDevice(energyPerTick)) {
			return;
		}

		// Items and fluids are both tried in the same tick, yet at most one tick's cost is taken.
		boolean itemTransferred = receiver.transferItem();
		boolean fluidTransferred = receiver.transferFluids();
		if (itemTransferred || fluidTransferred) {
			receiver.linkedStorage.takeEnergyForLinkedDevice(energyPerTick);
		}
	}

	private void refreshLink(class_3218 sourceWorld, boolean loadChunk) {
		// Cleared first, so any early return below leaves the receiver unlinked.
		this.linkedStorage = null;
		class_1799 card = this.inventory.get(LINK_CARD_SLOT);
		class_2960 dimension = ReceiverLinkCardItem.getDimensionId(card);
		class_2338 target = ReceiverLinkCardItem.getPosition(card);
		if (dimension == null || target == null) {
			return;
		}

		class_3218 targetWorld = sourceWorld.method_8503().method_3847(class_5321.method_29179(class_7924.field_41223, dimension));
		if (targetWorld == null) {
			return;
		}
		if (loadChunk) {
			// Fetching the chunk here forces it in; only canAccess asks for this.
			targetWorld.method_22350(target);
		} else if (!targetWorld.method_14178().method_12123(target.method_10263() >> 4, target.method_10260() >> 4)) {
			// target chunk is not loaded and must not be loaded here
			return;
		}
		// A block entity of another type at the target leaves the link null.
		if (targetWorld.method_8321(target) instanceof CompactStorageBlockEntity storage) {
			this.linkedStorage = storage;
		}
	}

	private long getTransferEnergyPerTick(class_3218 receiverWorld) {
		// A linked storage with no world counts as cross-dimension and pays the higher rate.
		boolean sameDimension = this.linkedStorage != null
				&& this.linkedStorage.method_10997() != null
				&& this.linkedStorage.method_10997().method_27983().equals(receiverWorld.method_27983());
		return (sameDimension ? SAME_DIMENSION_ENERGY_PER_SECOND : CROSS_DIMENSION_ENERGY_PER_SECOND) / 20L;
	}

	private boolean transferItem() {
		if (this.linkedStorage == null) {
			return false;
		}

		class_1799 stack = this.inventory.get(INPUT_SLOT);
		if (stack.method_7960()) {
			return false;
		}

		// Offers the whole input stack; inserted is what the storage reports as taken.
		long inserted = this.linkedStorage.insertFromLinkedDevice(stack, stack.method_7947());
		if (inserted <= 0) {
			return false;
		}
		// The log gets a one-item copy as the icon, while the moved count is passed separately.
		this.linkedStorage.logAutomation("Приёмщик", stack.method_46651(1), inserted);
		// Removes only what was taken, so a partial insert leaves the rest for the next tick.
		stack.method_7934((int) inserted);
		if (stack.method_7960()) {
			this.inventory.set(INPUT_SLOT, class_1799.field_8037);
		}
		this.method_5431();
		return true;
	}

	private boolean transferFluids() {
		if (this.linkedStorage == null || this.fluidBuffer.isEmpty()) {
			return false;
		}

		boolean changed = false;
		// An explicit iterator is used so emptied entries can be removed while looping.
		Iterator<Map.Entry<FluidVariant, Long>> iterator = this.fluidBuffer.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<FluidVariant, Long> entry = iterator.next();
			long inserted = this.linkedStorage.insertFluidFromLinkedDevice(entry.getKey(), entry.getValue());
			// A refused variant stays buffered and the loop moves on to the next one.
			if (inserted <= 0) {
				continue;
			}
			class_1799 fluidIcon = new class_1799(entry.getKey().getFluid().method_15774());
			if (!fluidIcon.method_7960()) {
				// Logged in whole buckets, rounded down but never below 1; e.g. 121500 units gives
				// 1, and 40500 also gives 1.
				long buckets = Math.max(1, inserted / 81000L);
				this.linkedStorage.logAutomation("Приёмщик жидкости", fluidIcon, buckets);
			}
			changed = true;
			long remaining = entry.getValue() - inserted;
			if (remaining <= 0) {
				iterator.remove();
			} else {
				entry.setValue(remaining);
			}
		}
		if (changed) {
			this.method_5431();
		}
		return changed;
	}

	/**
	 * Only the first non-null player to claim becomes owner; later calls change nothing.
	 */
	public void claimOwnerIfAbsent(@Nullable class_1657 player) {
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
		// Unlike the tick path, this loads the target chunk, so the access check can rely on the
		// storage's own rules.
		if ((this.linkedStorage == null || this.linkedStorage.method_11015()) && this.field_11863 instanceof class_3218 serverWorld) {
			refreshLink(serverWorld, true);
		}
		// Allowed when there is no owner, for the owner, or when the linked storage grants access;
		// the last case needs a resolved link.
		return this.ownerUuid == null || this.isOwner(player) || this.linkedStorage != null && this.linkedStorage.canAccess(player);
	}

	public boolean isLinked() {
		return this.linkedStorage != null && !this.linkedStorage.method_11015();
	}

	public Storage<ItemVariant> getExternalItemStorage() {
		return this.externalItems;
	}

	public Storage<FluidVariant> getExternalFluidStorage() {
		return this.externalFluids;
	}

	public void dropContents(class_3218 world) {
		for (int slot = 0; slot < this.inventory.size(); slot++) {
			class_1799 stack = this.inventory.get(slot);
			if (!stack.method_7960()) {
				// A copy is dropped and the slot is emptied just after, so the dropped stack is
				// not shared with this inventory.
				class_1264.method_5449(world, this.field_11867.method_10263(), this.field_11867.method_10264(), this.field_11867.method_10260(), stack.method_7972());
			}
			this.inventory.set(slot, class_1799.field_8037);
		}
	}

	@Override
	public class_2561 method_5476() {
		return class_2561.method_43471("block.ozzz_digital_storage.storage_receiver");
	}

	@Nullable
	@Override
	public class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 player) {
		return new StorageReceiverScreenHandler(syncId, playerInventory, this);
	}

	@Override
	public void writeScreenOpeningData(class_3222 player, class_2540 buf) {
		// The client screen needs the block position, which is written here when the screen opens.
		buf.method_10807(this.field_11867);
	}

	@Override
	protected void method_11007(class_2487 nbt) {
		super.method_11007(nbt);
		class_1262.method_5426(nbt, this.inventory);
		if (this.ownerUuid != null) {
			nbt.method_25927("Owner", this.ownerUuid);
		}
		// Nothing is written for a blank name; reading then yields an empty string, as the field
		// starts.
		if (!this.ownerName.isBlank()) {
			nbt.method_10582("OwnerName", this.ownerName);
		}
		class_2499 fluids = new class_2499();
		this.fluidBuffer.forEach((fluid, amount) -> {
			// Blank variants and non-positive amounts are left out of the saved list.
			if (fluid.isBlank() || amount <= 0) {
				return;
			}
			class_2487 entry = new class_2487();
			entry.method_10566("Variant", fluid.toNbt());
			entry.method_10544("Amount", amount);
			fluids.add(entry);
		});
		nbt.method_10566("Fluids", fluids);
	}

	@Override
	public void method_11014(class_2487 nbt) {
		super.method_11014(nbt);
		class_1262.method_5429(nbt, this.inventory);
		this.ownerUuid = nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null;
		this.ownerName = nbt.method_10558("OwnerName");
		// Cleared before loading so variants missing from the saved data do not survive.
		this.fluidBuffer.clear();
		class_2499 fluids = nbt.method_10554("Fluids", 10);
		for (int i = 0; i < fluids.size(); i++) {
			class_2487 entry = fluids.method_10602(i);
			FluidVariant fluid = FluidVariant.fromNbt(entry.method_10562("Variant"));
			// Saved amounts are clamped to 0..FLUID_BUFFER_PER_TYPE; e.g. 900000 loads as 810000
			// and a negative value loads as 0 and is skipped.
			long amount = Math.min(FLUID_BUFFER_PER_TYPE, Math.max(0, entry.method_10537("Amount")));
			if (!fluid.isBlank() && amount > 0) {
				this.fluidBuffer.put(fluid, amount);
			}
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
		class_1799 result = class_1262.method_5430(this.inventory, slot, amount);
		if (!result.method_7960()) {
			// Taking anything from the card slot drops the cached link, so the next tick resolves
			// it again or stays unlinked.
			if (slot == LINK_CARD_SLOT) {
				this.linkedStorage = null;
			}
			this.method_5431();
		}
		return result;
	}

	@Override
	public class_1799 method_5441(int slot) {
		class_1799 result = class_1262.method_5428(this.inventory, slot);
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
		// An empty stack always passes, so a slot can be cleared; a non-empty stack that fails
		// method_5437 is silently ignored.
		if (!stack.method_7960() && !this.method_5437(slot, stack)) {
			return;
		}
		this.inventory.set(slot, stack);
		// The stored stack is trimmed in place to method_5444 after it is set.
		if (stack.method_7947() > this.method_5444()) {
			stack.method_7939(this.method_5444());
		}
		if (slot == LINK_CARD_SLOT) {
			this.linkedStorage = null;
		}
		this.method_5431();
	}

	@Override
	public boolean method_5443(class_1657 player) {
		return this.canAccess(player)
				&& this.field_11863 != null
				&& this.field_11863.method_8321(this.field_11867) == this
				&& player.method_5707(class_243.method_24953(this.field_11867)) <= 64.0;
	}

	@Override
	public void method_5448() {
		this.inventory.clear();
		this.method_5431();
	}

	@Override
	public boolean method_5437(int slot, class_1799 stack) {
		// Slot 0 takes only bound receiver link cards, slot 1 takes any stack, and any other index
		// takes nothing.
		return slot == LINK_CARD_SLOT
				? stack.method_31574(CompactStorageMod.RECEIVER_LINK_CARD) && ReceiverLinkCardItem.isBound(stack)
				: slot == INPUT_SLOT;
	}

	/**
	 * Insert-only view of the input slot; a snapshot copy of the stack lets an aborted transaction
	 * restore it.
	 */
	private final class ReceiverItemStorage extends SnapshotParticipant<class_1799> implements Storage<ItemVariant> {
		@Override
		public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
			if (resource.isBlank() || maxAmount <= 0) {
				return 0;
			}
			class_1799 current = inventory.get(INPUT_SLOT);
			class_1799 incoming = resource.toStack();
			// Merges only with a stack that method_31577 accepts as combinable; otherwise nothing
			// enters.
			if (!current.method_7960() && !class_1799.method_31577(current, incoming)) {
				return 0;
			}

			int stored = current.method_7960() ? 0 : current.method_7947();
			int capacity = incoming.method_7914();
			// Free room is the incoming item's stack limit minus what is stored; e.g. 40 stored,
			// limit 64, 100 offered gives 24.
			long accepted = Math.min(maxAmount, Math.max(0, capacity - stored));
			if (accepted <= 0) {
				return 0;
			}
			// Snapshot is taken before changing the slot so a rollback restores the earlier stack.
			this.updateSnapshots(transaction);
			if (current.method_7960()) {
				inventory.set(INPUT_SLOT, incoming.method_46651((int) accepted));
			} else {
				current.method_7933((int) accepted);
			}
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
			// The view holds the stack read at this call; if the slot is replaced later, the view
			// keeps showing the old stack.
			class_1799 stack = inventory.get(INPUT_SLOT);
			StorageView<ItemVariant> view = new StorageView<>() {
				@Override
				public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
					return 0;
				}

				@Override
				public boolean isResourceBlank() {
					return stack.method_7960();
				}

				@Override
				public ItemVariant getResource() {
					return stack.method_7960() ? ItemVariant.blank() : ItemVariant.of(stack);
				}

				@Override
				public long getAmount() {
					return stack.method_7947();
				}

				@Override
				public long getCapacity() {
					// An empty slot reports a capacity of 64.
					return stack.method_7960() ? 64 : stack.method_7914();
				}
			};
			return Collections.singleton(view).iterator();
		}

		@Override
		protected class_1799 createSnapshot() {
			return inventory.get(INPUT_SLOT).method_7972();
		}

		@Override
		protected void readSnapshot(class_1799 snapshot) {
			inventory.set(INPUT_SLOT, snapshot.method_7972());
		}

		@Override
		protected void onFinalCommit() {
			StorageReceiverBlockEntity.this.method_5431();
		}
	}

	/**
	 * Insert-only view of the fluid buffer; snapshots copy the whole map so an abort restores
	 * every variant.
	 */
	private final class ReceiverFluidStorage extends SnapshotParticipant<Map<FluidVariant, Long>> implements Storage<FluidVariant> {
		@Override
		public long insert(FluidVariant resource, long maxAmount, TransactionContext transaction) {
			if (resource.isBlank() || maxAmount <= 0) {
				return 0;
			}
			long stored = fluidBuffer.getOrDefault(resource, 0L);
			// The cap is per variant; e.g. 700000 stored and 162000 offered gives 110000, and a
			// full variant accepts 0.
			long accepted = Math.min(maxAmount, Math.max(0, FLUID_BUFFER_PER_TYPE - stored));
			if (accepted <= 0) {
				return 0;
			}
			this.updateSnapshots(transaction);
			fluidBuffer.put(resource, stored + accepted);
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
			// One view per buffered variant, plus a blank view at the end with full capacity.
			List<StorageView<FluidVariant>> views = new ArrayList<>();
			for (FluidVariant variant : fluidBuffer.keySet()) {
				views.add(new StorageView<>() {
					@Override
					public long extract(FluidVariant resource, long maxAmount, TransactionContext transaction) {
						return 0;
					}

					@Override
					public boolean isResourceBlank() {
						return false;
					}

					@Override
					public FluidVariant getResource() {
						return variant;
					}

					@Override
					public long getAmount() {
						// Read live from the map, so it shows 0 once transferFluids has removed
						// the variant.
						return fluidBuffer.getOrDefault(variant, 0L);
					}

					@Override
					public long getCapacity() {
						return FLUID_BUFFER_PER_TYPE;
					}
				});
			}
			StorageView<FluidVariant> empty = new StorageView<>() {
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
					return FLUID_BUFFER_PER_TYPE;
				}
			};
			views.add(empty);
			return views.iterator();
		}

		@Override
		protected Map<FluidVariant, Long> createSnapshot() {
			return new LinkedHashMap<>(fluidBuffer);
		}

		@Override
		protected void readSnapshot(Map<FluidVariant, Long> snapshot) {
			fluidBuffer.clear();
			fluidBuffer.putAll(snapshot);
		}

		@Override
		protected void onFinalCommit() {
			// Called once after the outermost transaction commits, rather than after each insert.
			StorageReceiverBlockEntity.this.method_5431();
		}
	}
}
