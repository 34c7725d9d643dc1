/*
 * Builds the menu for a CompactStorageBlockEntity: indices 0-9 are module slots, 10-18 link-card
 * slots, and 19 onward the player's 27 main and 9 hotbar slots. On the server the status values
 * come from the block entity's properties; on the client the position and three opening values
 * come from the packet and the rest arrive by sync after method_17360. A server-side viewer in
 * another world, or farther than the method_5649 limit of 64.0, gets REMOTE_ACCESS_TICKET on the
 * block's chunk until method_7595 removes it. method_7601 routes shift-clicks between the storage
 * side and the player side.
 */
package ru.jalneren.compactstorage.screen;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_2540;
import net.minecraft.class_3218;
import net.minecraft.class_3230;
import net.minecraft.class_3913;
import net.minecraft.class_3914;
import net.minecraft.class_3919;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;
import ru.jalneren.compactstorage.item.MultiblockLinkCardItem;

public final class CompactStorageScreenHandler extends class_1703 {
	/**
	 * Tickets of this type are ordered by block position via class_2382::method_10265; adding and
	 * removing must pass the same chunk, level and position to match.
	 */
	private static final class_3230<class_2338> REMOTE_ACCESS_TICKET =
			class_3230.method_14291("ozzz_digital_storage_remote_access", class_2382::method_10265);
	/**
	 * Index boundaries relied on by method_7601 and insertOneModuleIntoEmptySlot: module slots
	 * below 10, link-card slots 10-18, player slots from 19.
	 */
	public static final int FIRST_UPGRADE_SLOT = 0;
	public static final int FIRST_LINK_CARD_SLOT = 10;
	public static final int PLAYER_SLOT_START = 19;
	private final CompactStorageBlockEntity storage;
	private final class_3913 properties;
	private final class_3914 context;
	private final class_2338 blockPos;
	private final class_1657 viewer;
	/**
	 * When set, method_7601 refuses to move any stack of CompactStorageMod.POCKET_BLACK_HOLE.
	 */
	private final boolean openedWithBlackHole;
	/**
	 * Non-null only while a ticket is held; method_7595 clears both fields after removing it so it
	 * is removed once.
	 */
	private class_3218 ticketWorld;
	private class_1923 ticketChunk;

	/**
	 * Client-side constructor with no block entity. Java evaluates arguments left to right, so the
	 * position is read before readOpeningProperties, matching the order the server writes them.
	 */
	public CompactStorageScreenHandler(int syncId, class_1661 playerInventory, class_2540 buf) {
		this(syncId, playerInventory, null, buf.method_10811(), readOpeningProperties(buf), false);
	}

	/**
	 * Only three values are known at opening; the rest stay 0 until synced. Synced property values
	 * travel as 16-bit numbers, so the int mask is split in halves, e.g. 0x00030005 stores 5 at
	 * index 11 and 3 at index 21, which getMachineMask recombines.
	 */
	private static class_3913 readOpeningProperties(class_2540 buf) {
		class_3919 properties = new class_3919(CompactStorageBlockEntity.PROPERTY_COUNT);
		properties.method_17391(7, buf.readBoolean() ? 1 : 0);
		int mask = buf.method_10816();
		properties.method_17391(11, mask & 0xFFFF);
		properties.method_17391(21, mask >>> 16 & 0xFFFF);
		return properties;
	}

	/**
	 * Server-side constructors; storage must not be null because its position and properties are
	 * read at once.
	 */
	public CompactStorageScreenHandler(int syncId, class_1661 playerInventory, CompactStorageBlockEntity storage) {
		this(syncId, playerInventory, storage, false);
	}

	public CompactStorageScreenHandler(int syncId, class_1661 playerInventory, CompactStorageBlockEntity storage, boolean openedWithBlackHole) {
		this(syncId, playerInventory, storage, storage.method_11016(), storage.getProperties(), openedWithBlackHole);
	}

	private CompactStorageScreenHandler(int syncId, class_1661 playerInventory, CompactStorageBlockEntity storage, class_2338 blockPos, class_3913 properties, boolean openedWithBlackHole) {
		super(CompactStorageMod.COMPACT_STORAGE_SCREEN_HANDLER, syncId);
		this.storage = storage;
		this.viewer = playerInventory.field_7546;
		this.blockPos = blockPos;
		this.properties = properties;
		this.openedWithBlackHole = openedWithBlackHole;
		// Falls back to class_3914.field_17304 when there is no block entity or it has no world.
		this.context = storage == null || storage.method_10997() == null
				? class_3914.field_17304
				: class_3914.method_17392(storage.method_10997(), blockPos);
		// Runs only on the server. A viewer counts as remote when in another world or when
		// method_5649 from the block centre exceeds 64.0; the ticket is added at level 2, and
		// world and chunk are kept for release on close.
		if (storage != null && storage.method_10997() instanceof class_3218 serverWorld) {
			class_1657 player = playerInventory.field_7546;
			boolean remote = player.method_37908() != serverWorld
					|| player.method_5649(blockPos.method_10263() + 0.5D, blockPos.method_10264() + 0.5D, blockPos.method_10260() + 0.5D) > 64.0D;
			if (remote) {
				this.ticketWorld = serverWorld;
				this.ticketChunk = new class_1923(blockPos);
				serverWorld.method_14178().method_17297(REMOTE_ACCESS_TICKET, this.ticketChunk, 2, blockPos.method_10062());
			}
		}
		// Without a block entity, a 19-slot local inventory backs the module and link-card slots,
		// covering indices 0-18.
		class_1263 upgradeInventory = storage == null ? new class_1277(19) : storage;
		for (int i = 0; i < CompactStorageBlockEntity.UPGRADE_SLOTS; i++) {
			// Five columns of 20-pixel cells, e.g. slot 7 is column 2, row 1, at MODULE_X + 40,
			// MODULE_Y + 20.
			int x = StorageGuiLayout.MODULE_X + (i % 5) * 20;
			int y = StorageGuiLayout.MODULE_Y + (i / 5) * 20;
			this.method_7621(new UpgradeSlot(upgradeInventory, i, x, y));
		}
		for (int i = 0; i < CompactStorageBlockEntity.LINK_CARD_SLOTS; i++) {
			// The inventory index is offset by FIRST_LINK_CARD_SLOT while i stays as linkIndex for
			// canInstallLinkCard; three per row, so card 4 sits at LINK_X + 20, LINK_Y + 20.
			int x = StorageGuiLayout.LINK_X + (i % 3) * 20;
			int y = StorageGuiLayout.LINK_Y + (i / 3) * 20;
			this.method_7621(new LinkCardSlot(upgradeInventory, FIRST_LINK_CARD_SLOT + i, x, y, i));
		}
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				// Main rows use player inventory indices 9-35 and the hotbar 0-8 is added after
				// them, so with PLAYER_SLOT_START at 19, handler index 19 is inventory slot 9 and
				// 46 is hotbar slot 0.
				this.method_7621(new class_1735(playerInventory, column + row * 9 + 9, StorageGuiLayout.STORAGE_PLAYER_X + column * 18, StorageGuiLayout.STORAGE_PLAYER_Y + row * 18));
			}
		}
		for (int column = 0; column < 9; column++) {
			this.method_7621(new class_1735(playerInventory, column, StorageGuiLayout.STORAGE_PLAYER_X + column * 18, StorageGuiLayout.STORAGE_HOTBAR_Y));
		}
		// Registers the properties so their values sync into the client copy built by
		// readOpeningProperties.
		this.method_17360(properties);
	}

	public class_2338 getBlockPos() {
		return this.blockPos;
	}

	public long getEnergy() {
		// Energy is split across indices 0 and 20 and rejoined by combineWords; the same pairing
		// holds for 16/22, 17/23 and 11/21 below.
		return CompactStorageBlockEntity.combineWords(this.properties.method_17390(0), this.properties.method_17390(20));
	}

	public int getMaxTypes() {
		return this.properties.method_17390(1);
	}

	public int getUsedTypes() {
		return this.properties.method_17390(2);
	}

	public boolean isPowered() {
		return this.properties.method_17390(3) != 0;
	}

	public int getSolarGeneration() {
		return this.properties.method_17390(4);
	}

	public int getEnergyUse() {
		return this.properties.method_17390(5);
	}

	public long getExternalEnergyInput() {
		return CompactStorageBlockEntity.combineWords(
				this.properties.method_17390(16),
				this.properties.method_17390(22)
		);
	}

	public long getTotalEnergyUse() {
		return CompactStorageBlockEntity.combineWords(
				this.properties.method_17390(17),
				this.properties.method_17390(23)
		);
	}

	public boolean isAnyProcessing() {
		return this.properties.method_17390(18) != 0;
	}

	public boolean hasSolarPanelModule() {
		return this.properties.method_17390(6) != 0;
	}

	public boolean hasWorkbench() {
		return this.properties.method_17390(7) != 0;
	}

	/**
	 * Rebuilt from the same halves readOpeningProperties writes, then cast back to int.
	 */
	public int getMachineMask() {
		return (int) CompactStorageBlockEntity.combineWords(
				this.properties.method_17390(11),
				this.properties.method_17390(21)
		);
	}

	public int getActiveProcessCode() {
		return this.properties.method_17390(24);
	}

	public CompactStorageBlockEntity getStorage() {
		return this.storage;
	}

	public boolean isOpenedWithBlackHole() {
		return this.openedWithBlackHole;
	}

	@Override
	public boolean method_7597(class_1657 player) {
		return this.storage != null && this.storage.canAccess(player)
				&& player.method_37908() == this.storage.method_10997()
				&& method_17695(this.context, player, CompactStorageMod.COMPACT_STORAGE)
				|| this.storage != null && this.storage.canRemoteAccess(player);
	}

	@Override
	public class_1799 method_7601(class_1657 player, int slotIndex) {
		// Returns a copy of the moved stack after any move, and class_1799.field_8037 whenever
		// nothing moved or the move is refused.
		if (slotIndex < 0 || slotIndex >= this.field_7761.size()) {
			return class_1799.field_8037;
		}

		class_1735 slot = this.field_7761.get(slotIndex);
		if (!slot.method_7681()) {
			return class_1799.field_8037;
		}
		// Module and link-card slots give up their item only if their method_7674 allows it:
		// ownership plus canRemoveUpgrade.
		if (slotIndex >= 0 && slotIndex < PLAYER_SLOT_START && !slot.method_7674(player)) {
			return class_1799.field_8037;
		}

		class_1799 stack = slot.method_7677();
		// Taken before any change, since the caller receives this copy as what was moved.
		class_1799 original = stack.method_7972();
		if (this.openedWithBlackHole && stack.method_31574(CompactStorageMod.POCKET_BLACK_HOLE)) {
			return class_1799.field_8037;
		}

		// Player-side stacks are tried in this order: link cards into slots 10-18, regular modules
		// one at a time into a free module slot (both owner only), anything else into the storage
		// itself if it is powered.
		if (slotIndex >= PLAYER_SLOT_START) {
			if (stack.method_7909() instanceof MultiblockLinkCardItem) {
				if (this.storage != null && !this.storage.isOwner(player)) {
					return class_1799.field_8037;
				}
				if (!this.method_7616(stack, FIRST_LINK_CARD_SLOT, PLAYER_SLOT_START, false)) {
					return class_1799.field_8037;
				}
			} else if (CompactStorageMod.isRegularStorageModule(stack)) {
				if (this.storage != null && !this.storage.isOwner(player)) {
					return class_1799.field_8037;
				}
				if (!this.insertOneModuleIntoEmptySlot(stack)) {
					return class_1799.field_8037;
				}
			} else {
				if (this.storage == null || !this.storage.isPowered()) {
					return class_1799.field_8037;
				}
				// Only the count insert reports is removed from the player's stack, e.g. 64
				// offered and 40 inserted leaves 24; the log gets a one-item copy and that count.
				long inserted = this.storage.insert(stack, stack.method_7947());
				if (inserted <= 0L) {
					return class_1799.field_8037;
				}
				this.storage.logItemAccess(player, "Положено", stack.method_46651(1), inserted);
				stack.method_7934((int) inserted);
			}
		} else if (!this.method_7616(stack, PLAYER_SLOT_START, this.field_7761.size(), true)) {
			return class_1799.field_8037;
		}
		// An emptied slot is set to field_8037 explicitly; otherwise method_7668 runs, which for
		// module and link-card slots also calls the storage's method_5431.
		if (stack.method_7960()) {
			slot.method_53512(class_1799.field_8037);
		} else {
			slot.method_7668();
		}
		return original;
	}

	/**
	 * Moves exactly one item into the first free module slot, checked from 0 to 9, that accepts
	 * it, so a shift-click on three modules installs one per click.
	 */
	private boolean insertOneModuleIntoEmptySlot(class_1799 stack) {
		for (int index = FIRST_UPGRADE_SLOT; index < FIRST_LINK_CARD_SLOT; index++) {
			class_1735 target = this.field_7761.get(index);
			// Skips occupied slots and slots whose method_7680 refuses the item, which covers
			// ownership and the storage's own rule for that index.
			if (target.method_7681() || !target.method_7680(stack)) {
				continue;
			}
			target.method_53512(stack.method_46651(1));
			target.method_7668();
			stack.method_7934(1);
			return true;
		}
		return false;
	}

	@Override
	public void method_7595(class_1657 player) {
		// The ticket added on open is removed with the same chunk, level 2 and position, then both
		// fields are cleared.
		super.method_7595(player);
		if (this.ticketWorld != null && this.ticketChunk != null) {
			this.ticketWorld.method_14178().method_17300(REMOTE_ACCESS_TICKET, this.ticketChunk, 2, this.blockPos.method_10062());
			this.ticketWorld = null;
			this.ticketChunk = null;
		}
	}

	/**
	 * Module slot limited to one item; upgradeIndex is the inventory index passed to method_5437.
	 */
	private final class UpgradeSlot extends class_1735 {
		private final int upgradeIndex;

		private UpgradeSlot(class_1263 inventory, int index, int x, int y) {
			super(inventory, index, x, y);
			this.upgradeIndex = index;
		}

		@Override
		public boolean method_7680(class_1799 stack) {
			// && binds before ||: with no storage any regular module is accepted, otherwise the
			// viewer must own it and method_5437 must accept the item at this index.
			return CompactStorageMod.isRegularStorageModule(stack)
					&& (CompactStorageScreenHandler.this.storage == null
					|| CompactStorageScreenHandler.this.storage.isOwner(CompactStorageScreenHandler.this.viewer)
					&& CompactStorageScreenHandler.this.storage.method_5437(this.upgradeIndex, stack));
		}

		@Override
		public int method_7675() {
			return 1;
		}

		@Override
		public boolean method_7674(class_1657 playerEntity) {
			// With no storage any removal is allowed locally; otherwise the player must own it and
			// canRemoveUpgrade must accept the current item.
			return CompactStorageScreenHandler.this.storage == null
					|| CompactStorageScreenHandler.this.storage.isOwner(playerEntity)
					&& CompactStorageScreenHandler.this.storage.canRemoveUpgrade(this.method_7677());
		}

		@Override
		public void method_7668() {
			super.method_7668();
			if (CompactStorageScreenHandler.this.storage != null) {
				CompactStorageScreenHandler.this.storage.method_5431();
			}
		}
	}

	/**
	 * Link-card slot limited to one item; linkIndex counts from 0 among link slots, separate from
	 * the inventory index, and goes to canInstallLinkCard.
	 */
	private final class LinkCardSlot extends class_1735 {
		private final int linkIndex;

		private LinkCardSlot(class_1263 inventory, int inventoryIndex, int x, int y, int linkIndex) {
			super(inventory, inventoryIndex, x, y);
			this.linkIndex = linkIndex;
		}

		@Override
		public boolean method_7680(class_1799 stack) {
			// Unbound cards are always refused; ownership and canInstallLinkCard apply only when a
			// storage exists.
			return stack.method_7909() instanceof MultiblockLinkCardItem
					&& MultiblockLinkCardItem.isBound(stack)
					&& (CompactStorageScreenHandler.this.storage == null
					|| CompactStorageScreenHandler.this.storage.isOwner(CompactStorageScreenHandler.this.viewer))
					&& (CompactStorageScreenHandler.this.storage == null
					|| CompactStorageScreenHandler.this.storage.canInstallLinkCard(stack, this.linkIndex));
		}

		@Override
		public int method_7675() {
			return 1;
		}

		@Override
		public boolean method_7674(class_1657 player) {
			return CompactStorageScreenHandler.this.storage == null
					|| CompactStorageScreenHandler.this.storage.isOwner(player)
					&& CompactStorageScreenHandler.this.storage.canRemoveUpgrade(this.method_7677());
		}

		@Override
		public void method_7668() {
			super.method_7668();
			if (CompactStorageScreenHandler.this.storage != null) {
				CompactStorageScreenHandler.this.storage.method_5431();
			}
		}
	}
}
