/*
 * Client half of the storage mod's packet protocol. The public static methods each build a buffer
 * with PacketByteBufs, write their arguments in a fixed order and send it on one StorageNetworking
 * channel. register() installs the global receivers. Each receiver decodes a server packet
 * completely, then hands the decoded values to client.execute. There it updates the open
 * CompactStorageScreen, WorkbenchScreen or MachineScreen, but only when that screen's
 * method_17577() block position equals the packet's pos. Every read sequence must match the
 * server's write order field by field, or later fields decode as garbage.
 */
package ru.jalneren.compactstorage.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;
import ru.jalneren.compactstorage.block.StoredEntry;
import ru.jalneren.compactstorage.client.screen.CompactStorageScreen;
import ru.jalneren.compactstorage.client.screen.DigitalStorageGuideScreen;
import ru.jalneren.compactstorage.client.screen.MachineScreen;
import ru.jalneren.compactstorage.client.screen.WorkbenchScreen;
import ru.jalneren.compactstorage.machine.IntegratedMachine;
import ru.jalneren.compactstorage.network.StorageNetworking;
import ru.jalneren.compactstorage.remote.RemoteStorageTarget;
import ru.jalneren.compactstorage.screen.CraftableEntry;

/**
 * Stateless holder: no fields, only static senders and receivers, so it is never instantiated.
 */
@Environment(EnvType.CLIENT)
public final class StorageClientNetworking {
	private StorageClientNetworking() {
		// Static client packet facade.
	}

	/**
	 * Calls the six private register helpers, each adding global receivers for one feature group.
	 * Nothing is received until this has run.
	 */
	public static void register() {
		registerAccessLog();
		registerBasic();
		registerWorkbench();
		registerMachine();
		registerPreferences();
		registerStoredFluids();
	}

	/**
	 * Payload is only the block position. Any answer comes back through a receiver keyed by
	 * position.
	 */
	public static void requestSync(class_2338 pos) {
		var buf = PacketByteBufs.create();
		buf.method_10807(pos);
		ClientPlayNetworking.send(StorageNetworking.REQUEST_SYNC, buf);
	}

	public static void requestAccessLog() {
		ClientPlayNetworking.send(StorageNetworking.REQUEST_ACCESS_LOG, PacketByteBufs.empty());
	}

	/**
	 * The stack and the amount travel as separate fields. The stack is written through
	 * method_46651(1), and amount carries the requested quantity.
	 */
	public static void withdraw(class_2338 pos, class_1799 stack, int amount) {
		var buf = PacketByteBufs.create();
		buf.method_10807(pos);
		buf.method_10793(stack.method_46651(1));
		buf.method_10804(amount);
		ClientPlayNetworking.send(StorageNetworking.WITHDRAW, buf);
	}

	/**
	 * The 32 passed here is the same limit the ACCESS_SYNC receiver uses when reading player
	 * names.
	 */
	public static void addAccess(String playerName) {
		var buf = PacketByteBufs.create();
		buf.method_10788(playerName, 32);
		ClientPlayNetworking.send(StorageNetworking.ADD_ACCESS, buf);
	}

	public static void removeAccess(String playerName) {
		var buf = PacketByteBufs.create();
		buf.method_10788(playerName, 32);
		ClientPlayNetworking.send(StorageNetworking.REMOVE_ACCESS, buf);
	}

	/**
	 * Writes the dimension's method_29177() identifier before the position, so the target is
	 * addressed by both world and block.
	 */
	public static void selectRemote(RemoteStorageTarget target) {
		var buf = PacketByteBufs.create();
		buf.method_10812(target.dimension().method_29177());
		buf.method_10807(target.pos());
		ClientPlayNetworking.send(StorageNetworking.SELECT_REMOTE, buf);
	}

	public static void openWorkbench() {
		ClientPlayNetworking.send(StorageNetworking.OPEN_WORKBENCH, PacketByteBufs.empty());
	}

	public static void openStorage() {
		ClientPlayNetworking.send(StorageNetworking.OPEN_STORAGE, PacketByteBufs.empty());
	}

	public static void requestCraftables() {
		ClientPlayNetworking.send(StorageNetworking.REQUEST_CRAFTABLES, PacketByteBufs.empty());
	}

	public static void requestCraftLimit(class_2960 recipeId) {
		var buf = PacketByteBufs.create();
		buf.method_10812(recipeId);
		ClientPlayNetworking.send(StorageNetworking.REQUEST_CRAFT_LIMIT, buf);
	}

	/**
	 * Layout is recipe id then amount as method_10804. startCrafting, requestMachinePreview and
	 * startMachine use the identical layout on their own channels.
	 */
	public static void requestCraftingPreview(class_2960 recipeId, int amount) {
		var buf = PacketByteBufs.create();
		buf.method_10812(recipeId);
		buf.method_10804(amount);
		ClientPlayNetworking.send(StorageNetworking.REQUEST_CRAFT_PREVIEW, buf);
	}

	public static void startCrafting(class_2960 recipeId, int amount) {
		var buf = PacketByteBufs.create();
		buf.method_10812(recipeId);
		buf.method_10804(amount);
		ClientPlayNetworking.send(StorageNetworking.START_CRAFTING, buf);
	}

	public static void setStorageName(class_2338 pos, String name) {
		var buf = PacketByteBufs.create();
		buf.method_10807(pos);
		buf.method_10788(name, 32);
		ClientPlayNetworking.send(StorageNetworking.SET_STORAGE_NAME, buf);
	}

	public static void stopCrafting() {
		ClientPlayNetworking.send(StorageNetworking.STOP_CRAFTING, PacketByteBufs.empty());
	}

	/**
	 * Sends the raw machine.index(). Unlike setRecipePreference, there is no +1 shift here because
	 * a machine is always present.
	 */
	public static void openMachine(IntegratedMachine machine) {
		var buf = PacketByteBufs.create();
		buf.method_10804(machine.index());
		ClientPlayNetworking.send(StorageNetworking.OPEN_MACHINE, buf);
	}

	public static void requestMachineRecipes() {
		ClientPlayNetworking.send(StorageNetworking.REQUEST_MACHINE_RECIPES, PacketByteBufs.empty());
	}

	public static void requestMachineLimit(class_2960 recipeId) {
		var buf = PacketByteBufs.create();
		buf.method_10812(recipeId);
		ClientPlayNetworking.send(StorageNetworking.REQUEST_MACHINE_LIMIT, buf);
	}

	public static void requestMachinePreview(class_2960 recipeId, int amount) {
		var buf = PacketByteBufs.create();
		buf.method_10812(recipeId);
		buf.method_10804(amount);
		ClientPlayNetworking.send(StorageNetworking.REQUEST_MACHINE_PREVIEW, buf);
	}

	public static void startMachine(class_2960 recipeId, int amount) {
		var buf = PacketByteBufs.create();
		buf.method_10812(recipeId);
		buf.method_10804(amount);
		ClientPlayNetworking.send(StorageNetworking.START_MACHINE, buf);
	}

	public static void stopMachine() {
		ClientPlayNetworking.send(StorageNetworking.STOP_MACHINE, PacketByteBufs.empty());
	}

	public static void fillReplicatorCell() {
		ClientPlayNetworking.send(StorageNetworking.FILL_REPLICATOR_CELL, PacketByteBufs.empty());
	}

	public static void requestRecipePreferences() {
		ClientPlayNetworking.send(StorageNetworking.REQUEST_RECIPE_PREFERENCES, PacketByteBufs.empty());
	}

	/**
	 * Layout: output key, a false flag meaning "set", the shifted machine number, then recipe id.
	 * A null machine sends 0. A machine with index 2 sends 3, which decodeMachine on the receiving
	 * path would map back to byIndex(2).
	 */
	public static void setRecipePreference(String outputKey, IntegratedMachine machine, class_2960 recipeId) {
		var buf = PacketByteBufs.create();
		buf.method_10814(outputKey);
		buf.method_52964(false);
		buf.method_10804(machine == null ? 0 : machine.index() + 1);
		buf.method_10812(recipeId);
		ClientPlayNetworking.send(StorageNetworking.SET_RECIPE_PREFERENCE, buf);
	}

	/**
	 * Shares the SET_RECIPE_PREFERENCE channel with setRecipePreference. The true flag marks a
	 * clear, and no machine or recipe id follows it.
	 */
	public static void clearRecipePreference(String outputKey) {
		var buf = PacketByteBufs.create();
		buf.method_10814(outputKey);
		buf.method_52964(true);
		ClientPlayNetworking.send(StorageNetworking.SET_RECIPE_PREFERENCE, buf);
	}

	public static void requestStoredFluids() {
		ClientPlayNetworking.send(StorageNetworking.REQUEST_STORED_FLUIDS, PacketByteBufs.empty());
	}

	/**
	 * The variant is serialized with toNbt, the same form the STORED_FLUIDS_SYNC receiver turns
	 * back into a FluidVariant with fromNbt.
	 */
	public static void fillStoredFluidCell(FluidVariant variant) {
		var buf = PacketByteBufs.create();
		buf.method_10794(variant.toNbt());
		ClientPlayNetworking.send(StorageNetworking.FILL_STORED_FLUID_CELL, buf);
	}

	private static void registerAccessLog() {
		// Entry layout: time, category, actor, detail, stack, amount, then a counted list of
		// ingredient stack/amount pairs.
		ClientPlayNetworking.registerGlobalReceiver(StorageNetworking.ACCESS_LOG_SYNC, (client, handler, buf, responseSender) -> {
			var pos = buf.method_10811();
			var size = buf.method_10816();
			var entries = new ArrayList<CompactStorageBlockEntity.AccessLogEntry>(size);

			// Each entry's ingredient list must be fully consumed before the next entry's time is
			// read, because the entries are packed back to back.
			for (var index = 0; index < size; index++) {
				var time = buf.readLong();
				var category = buf.method_10800(24);
				var actor = buf.method_10800(64);
				var detail = buf.method_10800(256);
				var stack = buf.method_10819();
				var amount = buf.method_10792();
				var craftIngredientCount = buf.method_10816();
				var craftIngredients = new ArrayList<StoredEntry>(craftIngredientCount);

				for (var ingredientIndex = 0; ingredientIndex < craftIngredientCount; ingredientIndex++) {
					// Argument evaluation is left to right, so the stack is read before its
					// amount, matching the wire order.
					craftIngredients.add(new StoredEntry(buf.method_10819(), buf.method_10792()));
				}

				entries.add(new CompactStorageBlockEntity.AccessLogEntry(time, category, actor, detail, stack, amount, craftIngredients));
			}

			// All reads finish before this point, on the networking thread. Only the
			// already-decoded lists are captured, and screen changes run on the client thread.
			client.execute(() -> {
				// Drops the update when a different screen is open or the open screen belongs to
				// another block. This keeps a late packet from overwriting the view of a different
				// storage.
				if (client.field_1755 instanceof CompactStorageScreen screen
						&& screen.method_17577().getBlockPos().equals(pos)) {
					screen.setAccessLog(entries);
				}
			});
		});
	}

	private static void registerBasic() {
		// The packet carries no data. Receiving it simply opens the guide screen on the client
		// thread.
		ClientPlayNetworking.registerGlobalReceiver(StorageNetworking.OPEN_GUIDE, (client, handler, buf, responseSender) -> {
			client.execute(() -> client.method_1507(new DigitalStorageGuideScreen()));
		});
		// Payload is the position followed by a counted list of stack/amount pairs, the same shape
		// readEntries decodes.
		ClientPlayNetworking.registerGlobalReceiver(StorageNetworking.CONTENTS_SYNC, (client, handler, buf, responseSender) -> {
			var pos = buf.method_10811();
			var size = buf.method_10816();
			var entries = new ArrayList<StoredEntry>(size);

			for (var index = 0; index < size; index++) {
				entries.add(new StoredEntry(buf.method_10819(), buf.method_10792()));
			}

			client.execute(() -> {
				if (client.field_1755 instanceof CompactStorageScreen screen
						&& screen.method_17577().getBlockPos().equals(pos)) {
					screen.setEntries(entries);
				}
			});
		});
		// Layout: owner, a can-manage flag, the allowed-player list, then a separately counted
		// online-player list.
		ClientPlayNetworking.registerGlobalReceiver(StorageNetworking.ACCESS_SYNC, (client, handler, buf, responseSender) -> {
			var pos = buf.method_10811();
			var owner = buf.method_10800(32);
			var canManage = buf.readBoolean();
			var size = buf.method_10816();
			var allowedPlayers = new ArrayList<String>(size);

			for (var index = 0; index < size; index++) {
				allowedPlayers.add(buf.method_10800(32));
			}

			// The second count is read only after every allowed name has been consumed. A wrong
			// first count would misalign this one.
			var onlineSize = buf.method_10816();
			var onlinePlayers = new ArrayList<String>(onlineSize);

			for (var index = 0; index < onlineSize; index++) {
				onlinePlayers.add(buf.method_10800(32));
			}

			client.execute(() -> {
				if (client.field_1755 instanceof CompactStorageScreen screen
						&& screen.method_17577().getBlockPos().equals(pos)) {
					screen.setAccessInfo(owner, canManage, allowedPlayers, onlinePlayers);
				}
			});
		});
	}

	private static void registerWorkbench() {
		// Each craftable is a recipe id, a display stack and a method_10816 integer, read in that
		// order for the CraftableEntry constructor.
		ClientPlayNetworking.registerGlobalReceiver(StorageNetworking.CRAFTABLES_SYNC, (client, handler, buf, responseSender) -> {
			var pos = buf.method_10811();
			var size = buf.method_10816();
			var entries = new ArrayList<CraftableEntry>(size);

			for (var index = 0; index < size; index++) {
				entries.add(new CraftableEntry(buf.method_10810(), buf.method_10819(), buf.method_10816()));
			}

			client.execute(() -> {
				if (client.field_1755 instanceof WorkbenchScreen screen
						&& screen.method_17577().getBlockPos().equals(pos)) {
					screen.setEntries(entries);
				}
			});
		});
		// Two readEntries lists follow the max amount, missing first and materials second.
		// Swapping the calls would swap what the screen shows.
		ClientPlayNetworking.registerGlobalReceiver(StorageNetworking.CRAFT_LIMIT_SYNC, (client, handler, buf, responseSender) -> {
			var pos = buf.method_10811();
			var recipeId = buf.method_10810();
			var maxAmount = buf.method_10816();
			var missing = readEntries(buf);
			var materials = readEntries(buf);

			client.execute(() -> {
				if (client.field_1755 instanceof WorkbenchScreen screen
						&& screen.method_17577().getBlockPos().equals(pos)) {
					screen.setCraftLimit(recipeId, maxAmount, missing, materials);
				}
			});
		});
		// The estimated ticks come after both lists, so they can only be read once required and
		// missing are fully consumed.
		ClientPlayNetworking.registerGlobalReceiver(StorageNetworking.CRAFT_PREVIEW_SYNC, (client, handler, buf, responseSender) -> {
			var pos = buf.method_10811();
			var recipeId = buf.method_10810();
			var requestedAmount = buf.method_10816();
			var required = readEntries(buf);
			var missing = readEntries(buf);
			var estimatedTicks = buf.method_10792();

			client.execute(() -> {
				if (client.field_1755 instanceof WorkbenchScreen screen
						&& screen.method_17577().getBlockPos().equals(pos)) {
					screen.setCraftingPreview(recipeId, requestedAmount, required, missing, estimatedTicks);
				}
			});
		});
		// The machine arrives in the +1 shifted form and decodeMachine turns it back, so 0 yields
		// null. The problem field is read last.
		ClientPlayNetworking.registerGlobalReceiver(StorageNetworking.CRAFT_STATUS_SYNC, (client, handler, buf, responseSender) -> {
			var pos = buf.method_10811();
			var output = buf.method_10819();
			var machine = decodeMachine(buf.method_10816());
			var missing = readEntries(buf);
			var estimatedTicks = buf.method_10792();
			var problem = buf.method_10808();

			client.execute(() -> {
				if (client.field_1755 instanceof WorkbenchScreen screen
						&& screen.method_17577().getBlockPos().equals(pos)) {
					screen.setCurrentCraftingOutput(output, machine, missing, estimatedTicks, problem);
				}
			});
		});
	}

	private static void registerMachine() {
		// Same layout as CRAFTABLES_SYNC, but the result is routed only to a MachineScreen at the
		// matching position.
		ClientPlayNetworking.registerGlobalReceiver(StorageNetworking.MACHINE_RECIPES_SYNC, (client, handler, buf, responseSender) -> {
			var pos = buf.method_10811();
			var size = buf.method_10816();
			var entries = new ArrayList<CraftableEntry>(size);

			for (var index = 0; index < size; index++) {
				entries.add(new CraftableEntry(buf.method_10810(), buf.method_10819(), buf.method_10816()));
			}

			client.execute(() -> {
				if (client.field_1755 instanceof MachineScreen screen
						&& screen.method_17577().getBlockPos().equals(pos)) {
					screen.setEntries(entries);
				}
			});
		});
		// Decodes exactly like CRAFT_LIMIT_SYNC. The only difference is the screen type that
		// accepts it.
		ClientPlayNetworking.registerGlobalReceiver(StorageNetworking.MACHINE_LIMIT_SYNC, (client, handler, buf, responseSender) -> {
			var pos = buf.method_10811();
			var recipeId = buf.method_10810();
			var maxAmount = buf.method_10816();
			var missing = readEntries(buf);
			var materials = readEntries(buf);

			client.execute(() -> {
				if (client.field_1755 instanceof MachineScreen screen
						&& screen.method_17577().getBlockPos().equals(pos)) {
					screen.setCraftLimit(recipeId, maxAmount, missing, materials);
				}
			});
		});
		// Decodes exactly like CRAFT_PREVIEW_SYNC, applied to MachineScreen.setCraftingPreview.
		ClientPlayNetworking.registerGlobalReceiver(StorageNetworking.MACHINE_PREVIEW_SYNC, (client, handler, buf, responseSender) -> {
			var pos = buf.method_10811();
			var recipeId = buf.method_10810();
			var requestedAmount = buf.method_10816();
			var required = readEntries(buf);
			var missing = readEntries(buf);
			var estimatedTicks = buf.method_10792();

			client.execute(() -> {
				if (client.field_1755 instanceof MachineScreen screen
						&& screen.method_17577().getBlockPos().equals(pos)) {
					screen.setCraftingPreview(recipeId, requestedAmount, required, missing, estimatedTicks);
				}
			});
		});
		// Same layout as CRAFT_STATUS_SYNC, but the result is passed to
		// MachineScreen.setCurrentOutput instead of setCurrentCraftingOutput.
		ClientPlayNetworking.registerGlobalReceiver(StorageNetworking.MACHINE_STATUS_SYNC, (client, handler, buf, responseSender) -> {
			var pos = buf.method_10811();
			var output = buf.method_10819();
			var machine = decodeMachine(buf.method_10816());
			var missing = readEntries(buf);
			var estimatedTicks = buf.method_10792();
			var problem = buf.method_10808();

			client.execute(() -> {
				if (client.field_1755 instanceof MachineScreen screen
						&& screen.method_17577().getBlockPos().equals(pos)) {
					screen.setCurrentOutput(output, machine, missing, estimatedTicks, problem);
				}
			});
		});
	}

	private static void registerPreferences() {
		// Three nested levels: groups hold options, and each option holds counted input and output
		// stack lists. Every inner count is read right before its items.
		ClientPlayNetworking.registerGlobalReceiver(StorageNetworking.RECIPE_PREFERENCES_SYNC, (client, handler, buf, responseSender) -> {
			var pos = buf.method_10811();
			var groupCount = buf.method_10816();
			var groups = new ArrayList<CompactStorageBlockEntity.RecipePreferenceView>(groupCount);

			for (var groupIndex = 0; groupIndex < groupCount; groupIndex++) {
				// The output key is read with a Short.MAX_VALUE limit, unlike the 32-character
				// limits used for names elsewhere.
				var outputKey = buf.method_10800(Short.MAX_VALUE);
				var output = buf.method_10819();
				var optionCount = buf.method_10816();
				var options = new ArrayList<CompactStorageBlockEntity.RecipePreferenceOption>(optionCount);

				for (var optionIndex = 0; optionIndex < optionCount; optionIndex++) {
					var recipeId = buf.method_10810();
					// The machine uses the same shifted encoding that setRecipePreference writes,
					// so a plain crafting option decodes to null.
					var machine = decodeMachine(buf.method_10816());
					var preferredOutput = buf.method_10819();
					var selected = buf.readBoolean();
					var craftable = buf.readBoolean();
					var inputCount = buf.method_10816();
					var inputs = new ArrayList<class_1799>(inputCount);

					for (var inputIndex = 0; inputIndex < inputCount; inputIndex++) {
						inputs.add(buf.method_10819());
					}

					var outputCount = buf.method_10816();
					var outputs = new ArrayList<class_1799>(outputCount);

					for (var outputIndex = 0; outputIndex < outputCount; outputIndex++) {
						outputs.add(buf.method_10819());
					}

					// List.copyOf stores unmodifiable copies of the inputs and outputs. Later
					// changes to these working lists, or to the options list, cannot alter the
					// views handed to the screen.
					options.add(new CompactStorageBlockEntity.RecipePreferenceOption(recipeId, machine, preferredOutput, selected, craftable, List.copyOf(inputs), List.copyOf(outputs)));
				}

				groups.add(new CompactStorageBlockEntity.RecipePreferenceView(outputKey, output, List.copyOf(options)));
			}

			client.execute(() -> {
				if (client.field_1755 instanceof CompactStorageScreen screen
						&& screen.method_17577().getBlockPos().equals(pos)) {
					screen.setRecipePreferences(groups);
				}
			});
		});
	}

	private static void registerStoredFluids() {
		// The entries come first and the tank capacity comes after them, so capacity is only
		// readable once every entry is consumed.
		ClientPlayNetworking.registerGlobalReceiver(StorageNetworking.STORED_FLUIDS_SYNC, (client, handler, buf, responseSender) -> {
			var pos = buf.method_10811();
			var size = buf.method_10816();
			var entries = new ArrayList<CompactStorageBlockEntity.StoredFluid>(size);

			for (var index = 0; index < size; index++) {
				var nbt = buf.method_10798();
				// A null NBT compound becomes FluidVariant.blank() instead of calling fromNbt.
				// Each slot still yields an entry, and its amount is still read, keeping the
				// stream aligned.
				var variant = nbt == null ? FluidVariant.blank() : FluidVariant.fromNbt(nbt);
				entries.add(new CompactStorageBlockEntity.StoredFluid(variant, buf.method_10792()));
			}

			var capacity = buf.method_10792();

			client.execute(() -> {
				if (client.field_1755 instanceof CompactStorageScreen screen
						&& screen.method_17577().getBlockPos().equals(pos)) {
					screen.setStoredFluids(entries, capacity);
				}
			});
		});
	}

	// Machine ids are sent shifted by one so that 0 can mean "no machine".
	private static IntegratedMachine decodeMachine(int encoded) {
		// Any non-positive value, including a negative, gives null. For example, 3 resolves to
		// byIndex(2) and 1 to byIndex(0).
		return encoded <= 0 ? null : IntegratedMachine.byIndex(encoded - 1);
	}

	/**
	 * Shared decoder for the missing, materials and required lists. It reads a count and then that
	 * many stack/amount pairs, and returns an empty list when the count is 0.
	 */
	private static List<StoredEntry> readEntries(class_2540 buf) {
		var size = buf.method_10816();
		var entries = new ArrayList<StoredEntry>(size);

		for (var index = 0; index < size; index++) {
			entries.add(new StoredEntry(buf.method_10819(), buf.method_10792()));
		}

		return entries;
	}
}
