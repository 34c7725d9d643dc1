/*
 * Drives the screen for one integrated machine of a storage block: up to UPGRADE_SLOTS upgrade
 * slots, the player's inventory and a set of synced integer properties. On the server the handler
 * holds the block entity and reads every value live from it. On the client storage is null, the
 * position, machine and a few properties come from the opening buffer, and each linked property
 * keeps the last synced value. Values wider than 16 bits travel as low and high words that the
 * getters join through combineWords. Shift-clicking moves upgrades between slots and pushes other
 * items into the storage while it is powered.
 */
package ru.jalneren.compactstorage.screen;

import java.util.function.ToLongFunction;

import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2540;
import net.minecraft.class_3913;
import net.minecraft.class_3915;
import net.minecraft.class_3919;

import reborncore.api.blockentity.IUpgrade;
import reborncore.common.powerSystem.PowerAcceptorBlockEntity;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;
import ru.jalneren.compactstorage.machine.IntegratedMachine;

public final class MachineScreenHandler extends class_1703 {
	private final CompactStorageBlockEntity storage;
	private final class_2338 blockPos;
	private final IntegratedMachine machine;
	private final int upgradeSlotCount;
	private final class_3913 properties;
	private final class_1263 upgradeInventory;
	private final class_3915 linkedStatus;
	private final class_3915 linkedEnergyLow;
	private final class_3915 linkedEnergyHigh;
	private final class_3915 linkedMaxEnergyLow;
	private final class_3915 linkedMaxEnergyHigh;
	private final class_3915 linkedPowerChange;
	private final class_3915 linkedGaugeAmountLow;
	private final class_3915 linkedGaugeAmountHigh;
	private final class_3915 linkedGaugeCapacityLow;
	private final class_3915 linkedGaugeCapacityHigh;
	private final class_3915 linkedGaugeKind;
	private final boolean openedWithBlackHole;

	public MachineScreenHandler(int syncId, class_1661 playerInventory, class_2540 buf) {
		// Client side: no block entity and no black-hole flag; the buffer must hold the position,
		// the machine index, then the fields read by readOpeningProperties, in that order.
		this(syncId, playerInventory, null, buf.method_10811(), IntegratedMachine.byIndex(buf.method_10816()),
				readOpeningProperties(buf), false);
	}

	private static class_3913 readOpeningProperties(class_2540 buf) {
		// Seeds only what the screen needs before the first sync: index 7, read by hasWorkbench,
		// and the machine mask.
		class_3919 properties = new class_3919(CompactStorageBlockEntity.PROPERTY_COUNT);
		properties.method_17391(7, buf.readBoolean() ? 1 : 0);
		// The machine mask is split into two 16-bit properties.
		int mask = buf.method_10816();
		// For example a mask of 0x12345 stores 0x2345 at index 11 and 0x1 at index 21, which
		// getMachineMask joins again.
		properties.method_17391(11, mask & 0xFFFF);
		properties.method_17391(21, mask >>> 16 & 0xFFFF);
		return properties;
	}

	public MachineScreenHandler(int syncId, class_1661 playerInventory, CompactStorageBlockEntity storage,
			IntegratedMachine machine) {
		this(syncId, playerInventory, storage, machine, false);
	}

	public MachineScreenHandler(int syncId, class_1661 playerInventory, CompactStorageBlockEntity storage,
			IntegratedMachine machine, boolean openedWithBlackHole) {
		this(syncId, playerInventory, storage, storage.method_11016(), machine, storage.getProperties(), openedWithBlackHole);
	}

	private MachineScreenHandler(int syncId, class_1661 playerInventory, CompactStorageBlockEntity storage,
			class_2338 pos, IntegratedMachine machine, class_3913 properties, boolean openedWithBlackHole) {
		super(CompactStorageMod.MACHINE_SCREEN_HANDLER, syncId);
		this.storage = storage;
		this.blockPos = pos;
		this.machine = machine;
		// The alloy forgery gets no upgrade slots, so its player slots then start at handler index
		// 0.
		this.upgradeSlotCount = machine.isAlloyForgery() ? 0 : IntegratedMachine.UPGRADE_SLOTS;
		this.properties = properties;
		this.openedWithBlackHole = openedWithBlackHole;
		// A null storage marks the client, where the value is whatever was last synced; on the
		// server it is queried from the storage on every read.
		this.linkedStatus = new class_3915() {
			private int clientValue;

			@Override
			public int method_17407() {
				return storage == null ? clientValue : storage.getLinkedMachineStatus(machine);
			}

			@Override
			public void method_17404(int value) {
				clientValue = value;
			}
		};
		// Property sync carries 16-bit values, so energy is split into low and high halves; the
		// fallbacks apply on the server when no power controller is linked, making the gauge read
		// 0 of 1,000,000.
		this.linkedEnergyLow = linkedPropertyPart(0L, controller -> controller.getStored(), 0);
		this.linkedEnergyHigh = linkedPropertyPart(0L, controller -> controller.getStored(), 16);
		this.linkedMaxEnergyLow = linkedPropertyPart(1_000_000L, controller -> controller.getMaxStoredPower(), 0);
		this.linkedMaxEnergyHigh = linkedPropertyPart(1_000_000L, controller -> controller.getMaxStoredPower(), 16);
		this.linkedPowerChange = linkedProperty(0, controller -> controller.getPowerChange());
		this.linkedGaugeAmountLow = linkedGaugePart(false, 0);
		this.linkedGaugeAmountHigh = linkedGaugePart(false, 16);
		this.linkedGaugeCapacityLow = linkedGaugePart(true, 0);
		this.linkedGaugeCapacityHigh = linkedGaugePart(true, 16);
		this.linkedGaugeKind = new class_3915() {
			private int clientValue;

			@Override
			public int method_17407() {
				return storage == null ? clientValue : storage.getLinkedGauge(machine).kind();
			}

			@Override
			public void method_17404(int value) {
				clientValue = value;
			}
		};
		this.upgradeInventory = createUpgradeInventory();
		for (int index = 0; index < upgradeSlotCount; index++) {
			// Only upgradeSlotCount slots are added, though the backing inventory always reports
			// UPGRADE_SLOTS; each slot holds one upgrade item, and for a linked multiblock only
			// while the link status is 1.
			method_7621(new class_1735(upgradeInventory, index, StorageGuiLayout.MACHINE_UPGRADE_X, StorageGuiLayout.MACHINE_UPGRADE_Y + index * 22) {
				@Override
				public boolean method_7680(class_1799 stack) {
					return !machine.isAlloyForgery() && stack.method_7909() instanceof IUpgrade
							&& (!machine.isLinkedMultiblock() || linkedStatus.method_17407() == 1);
				}

				@Override
				public int method_7675() {
					return 1;
				}
			});
		}

		int x = StorageGuiLayout.PROCESS_PLAYER_X;
		int y = 158;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				method_7621(new class_1735(playerInventory, column + row * 9 + 9, x + column * 18, y + 108 + row * 18));
			}
		}
		for (int column = 0; column < 9; column++) {
			method_7621(new class_1735(playerInventory, column, x + column * 18, y + 166));
		}
		// Properties sync by registration order and both sides run this same constructor, so the
		// delegate comes first and the linked properties follow in a fixed order that keeps client
		// and server indices aligned.
		method_17360(properties);
		method_17362(linkedStatus);
		method_17362(linkedEnergyLow);
		method_17362(linkedEnergyHigh);
		method_17362(linkedMaxEnergyLow);
		method_17362(linkedMaxEnergyHigh);
		method_17362(linkedPowerChange);
		method_17362(linkedGaugeAmountLow);
		method_17362(linkedGaugeAmountHigh);
		method_17362(linkedGaugeCapacityLow);
		method_17362(linkedGaugeCapacityHigh);
		method_17362(linkedGaugeKind);
	}

	/**
	 * Whole-int variant: the controller's long is clamped to the int range, so 3,000,000,000
	 * becomes 2,147,483,647; a server without a linked controller reports the fallback.
	 */
	private class_3915 linkedProperty(int fallback, ToLongFunction<PowerAcceptorBlockEntity> getter) {
		return new class_3915() {
			private int clientValue = fallback;

			@Override
			public int method_17407() {
				if (storage != null && storage.getLinkedController(machine) instanceof PowerAcceptorBlockEntity controller) {
					return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, getter.applyAsLong(controller)));
				}
				return storage == null ? clientValue : fallback;
			}

			@Override
			public void method_17404(int value) {
				clientValue = value;
			}
		};
	}

	// Syncs one 16-bit half of a long value from the linked controller.
	private class_3915 linkedPropertyPart(long fallback, ToLongFunction<PowerAcceptorBlockEntity> getter, int shift) {
		return new class_3915() {
			// Before the first sync the client shows the fallback's half: 1,000,000 is 0xF4240,
			// giving 0x4240 for the low word and 0xF for the high one.
			private int clientValue = (int) (fallback >>> shift) & 0xFFFF;

			@Override
			public int method_17407() {
				long value = fallback;
				if (storage != null && storage.getLinkedController(machine) instanceof PowerAcceptorBlockEntity controller) {
					// Negative readings are clamped to 0 so the shifted halves carry no sign bits;
					// 70,000 (0x11170) yields 0x1170 low and 0x1 high.
					value = Math.max(0L, getter.applyAsLong(controller));
				} else if (storage == null) {
					return clientValue;
				}
				return (int) (value >>> shift) & 0xFFFF;
			}

			@Override
			public void method_17404(int value) {
				clientValue = value;
			}
		};
	}

	private class_3915 linkedGaugePart(boolean capacity, int shift) {
		return new class_3915() {
			// Before the first sync the gauge reads 0 of 1, so only the capacity's low word is 1.
			private int clientValue = capacity && shift == 0 ? 1 : 0;

			@Override
			public int method_17407() {
				if (storage == null) {
					return clientValue;
				}
				CompactStorageBlockEntity.LinkedGauge gauge = storage.getLinkedGauge(machine);
				long value = capacity ? gauge.capacity() : gauge.amount();
				return (int) (Math.max(0L, value) >>> shift) & 0xFFFF;
			}

			@Override
			public void method_17404(int value) {
				clientValue = value;
			}
		};
	}

	/**
	 * Holds no slot state of its own on the server, where reads and writes go to the block
	 * entity's upgrade list for this machine; the client keeps a local list filled by slot sync.
	 */
	private class_1263 createUpgradeInventory() {
		return new class_1263() {
			private final class_2371<class_1799> clientStacks =
					class_2371.method_10213(IntegratedMachine.UPGRADE_SLOTS, class_1799.field_8037);

			@Override
			public int method_5439() {
				return IntegratedMachine.UPGRADE_SLOTS;
			}

			@Override
			public boolean method_5442() {
				for (int i = 0; i < method_5439(); i++) {
					if (!method_5438(i).method_7960()) {
						return false;
					}
				}
				return true;
			}

			@Override
			public class_1799 method_5438(int slot) {
				return storage == null ? clientStacks.get(slot) : storage.getMachineUpgrade(machine, slot);
			}

			@Override
			public class_1799 method_5434(int slot, int amount) {
				// Splits from the stack returned by method_5438; when that leaves it empty the
				// slot is cleared through method_5447, otherwise the change is only marked dirty.
				class_1799 stack = method_5438(slot);
				if (stack.method_7960()) {
					return class_1799.field_8037;
				}
				class_1799 result = stack.method_7971(amount);
				if (stack.method_7960()) {
					method_5447(slot, class_1799.field_8037);
				} else {
					method_5431();
				}
				return result;
			}

			@Override
			public class_1799 method_5441(int slot) {
				class_1799 result = method_5438(slot);
				method_5447(slot, class_1799.field_8037);
				return result;
			}

			@Override
			public void method_5447(int slot, class_1799 stack) {
				if (storage == null) {
					clientStacks.set(slot, stack);
				} else {
					storage.setMachineUpgrade(machine, slot, stack);
				}
				method_5431();
			}

			@Override
			public void method_5431() {
				if (storage != null) {
					storage.method_5431();
				}
			}

			@Override
			public boolean method_5443(class_1657 player) {
				return true;
			}

			@Override
			public void method_5448() {
				for (int i = 0; i < method_5439(); i++) {
					method_5447(i, class_1799.field_8037);
				}
			}
		};
	}

	public CompactStorageBlockEntity getStorage() {
		return storage;
	}

	public boolean isOpenedWithBlackHole() {
		return openedWithBlackHole;
	}

	public IntegratedMachine getMachine() {
		return machine;
	}

	public class_2338 getBlockPos() {
		return blockPos;
	}

	public long getEnergy() {
		// Linked multiblocks other than the alloy forgery show the controller's energy; all other
		// machines show the storage's own, from properties 0 and 20, against the fixed
		// ENERGY_CAPACITY.
		if (machine.isLinkedMultiblock() && !machine.isAlloyForgery()) {
			return CompactStorageBlockEntity.combineWords(linkedEnergyLow.method_17407(), linkedEnergyHigh.method_17407());
		}
		return CompactStorageBlockEntity.combineWords(properties.method_17390(0), properties.method_17390(20));
	}

	public long getEnergyCapacity() {
		return machine.isLinkedMultiblock() && !machine.isAlloyForgery()
				? CompactStorageBlockEntity.combineWords(linkedMaxEnergyLow.method_17407(), linkedMaxEnergyHigh.method_17407())
				: CompactStorageBlockEntity.ENERGY_CAPACITY;
	}

	public int getLinkedPowerChange() {
		return machine.isLinkedMultiblock() && !machine.isAlloyForgery() ? linkedPowerChange.method_17407() : 0;
	}

	public long getLinkedGaugeAmount() {
		return CompactStorageBlockEntity.combineWords(linkedGaugeAmountLow.method_17407(), linkedGaugeAmountHigh.method_17407());
	}

	public long getLinkedGaugeCapacity() {
		return CompactStorageBlockEntity.combineWords(linkedGaugeCapacityLow.method_17407(), linkedGaugeCapacityHigh.method_17407());
	}

	public int getLinkedGaugeKind() {
		return linkedGaugeKind.method_17407();
	}

	public boolean isPowered() {
		return properties.method_17390(3) != 0;
	}

	public int getSolarGeneration() {
		return properties.method_17390(4);
	}

	public int getEnergyUse() {
		return properties.method_17390(5);
	}

	public long getExternalEnergyInput() {
		return CompactStorageBlockEntity.combineWords(properties.method_17390(16), properties.method_17390(22));
	}

	public long getTotalEnergyUse() {
		return CompactStorageBlockEntity.combineWords(properties.method_17390(17), properties.method_17390(23));
	}

	public boolean isAnyProcessing() {
		return properties.method_17390(18) != 0;
	}

	public boolean hasSolarPanelModule() {
		return properties.method_17390(6) != 0;
	}

	public int getMachineMask() {
		return (int) CompactStorageBlockEntity.combineWords(properties.method_17390(11), properties.method_17390(21));
	}

	public int getActiveProcessCode() {
		return properties.method_17390(24);
	}

	public boolean hasWorkbench() {
		return properties.method_17390(7) != 0;
	}

	public int getProgress() {
		return properties.method_17390(12);
	}

	public int getNeededTicks() {
		return properties.method_17390(13);
	}

	public int getRemaining() {
		return (int) CompactStorageBlockEntity.combineWords(properties.method_17390(14), properties.method_17390(26));
	}

	public boolean isCrafting() {
		return properties.method_17390(15) != 0;
	}

	public int getLinkedStatus() {
		return linkedStatus.method_17407();
	}

	public boolean isLinkedOperational() {
		// Machines without a link always count as operational; linked ones need status 1, the same
		// rule the upgrade slots check.
		return !machine.isLinkedMultiblock() || linkedStatus.method_17407() == 1;
	}

	@Override
	public boolean method_7597(class_1657 player) {
		// The client has no storage and always fails here; on the server the screen closes once
		// the machine is gone from the storage.
		if (storage == null || !storage.hasMachine(machine)) {
			return false;
		}
		// 64 is a squared distance, so the player must be within 8 blocks of the block centre in
		// the same world and pass canAccess; passing canRemoteAccess alone also suffices, without
		// the distance check.
		boolean local = player.method_37908() == storage.method_10997()
				&& player.method_5649(blockPos.method_10263() + 0.5, blockPos.method_10264() + 0.5, blockPos.method_10260() + 0.5) <= 64.0;
		return local && storage.canAccess(player) || storage.canRemoteAccess(player);
	}

	@Override
	public class_1799 method_7601(class_1657 player, int slotIndex) {
		if (slotIndex < 0 || slotIndex >= field_7761.size()) {
			return class_1799.field_8037;
		}
		class_1735 slot = field_7761.get(slotIndex);
		if (!slot.method_7681()) {
			return class_1799.field_8037;
		}

		class_1799 original = slot.method_7677().method_7972();
		class_1799 stack = slot.method_7677();
		// While the screen was opened with a pocket black hole, such items cannot be shift-clicked
		// at all.
		if (openedWithBlackHole && stack.method_31574(CompactStorageMod.POCKET_BLACK_HOLE)) {
			return class_1799.field_8037;
		}
		// Upgrade slots empty into the player slots from the end, upgrades from the player fill
		// the upgrade slots, and any other item is offered to the storage.
		if (slotIndex < upgradeSlotCount) {
			if (!method_7616(stack, upgradeSlotCount, field_7761.size(), true)) {
				return class_1799.field_8037;
			}
		} else if (upgradeSlotCount > 0 && stack.method_7909() instanceof IUpgrade) {
			if (!method_7616(stack, 0, upgradeSlotCount, false)) {
				return class_1799.field_8037;
			}
		} else {
			// Insertion needs a powered server-side storage; if 40 of 64 items are accepted, 24
			// stay in the slot and the copy of 64 is returned.
			if (storage == null || !storage.isPowered()) {
				return class_1799.field_8037;
			}
			long inserted = storage.insert(stack, stack.method_7947());
			if (inserted <= 0L) {
				return class_1799.field_8037;
			}
			stack.method_7934((int) inserted);
		}

		// An unchanged stack means nothing moved, so the empty stack is returned to report no
		// move.
		if (class_1799.method_7973(original, stack) && original.method_7947() == stack.method_7947()) {
			return class_1799.field_8037;
		}
		if (stack.method_7960()) {
			slot.method_53512(class_1799.field_8037);
		} else {
			slot.method_7668();
		}
		return original;
	}
}
