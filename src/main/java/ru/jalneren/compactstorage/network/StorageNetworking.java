/*
 * Handles the server side of the storage, workbench and machine screens: it registers receivers
 * for client requests and builds the reply packets. Each receiver reads its payload, then passes
 * the work to server.execute, so checks and state changes run on the server thread. Before acting,
 * a receiver checks the player's current handler in field_7512 and its method_7597 result, so a
 * request only affects the screen the player has open. Recipe calculations run as futures. Their
 * results come back through server.execute and are checked again against the still-open handler
 * before a reply goes out. The send methods write fields in a fixed order that the client must
 * read in the same order.
 */
package ru.jalneren.compactstorage.network;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;
import ru.jalneren.compactstorage.block.StoredEntry;
import ru.jalneren.compactstorage.item.PocketBlackHoleItem;
import ru.jalneren.compactstorage.machine.IntegratedMachine;
import ru.jalneren.compactstorage.remote.RemoteStorageTarget;
import ru.jalneren.compactstorage.screen.CompactStorageScreenHandler;
import ru.jalneren.compactstorage.screen.MachineScreenHandler;
import ru.jalneren.compactstorage.screen.RemoteStorageSelectionScreenHandler;
import ru.jalneren.compactstorage.screen.StorageNamingScreenHandler;
import ru.jalneren.compactstorage.screen.WorkbenchScreenHandler;

/**
 * Holds only static members. Identifiers given to registerGlobalReceiver name the requests the
 * server accepts. Identifiers given to ServerPlayNetworking.send name the replies.
 */
public final class StorageNetworking {
    /**
     * Every identifier is built through CompactStorageMod.id, so all channels share the mod's
     * namespace. Renaming one here changes the channel for both sides at once.
     */
    public static final class_2960 REQUEST_SYNC = CompactStorageMod.id("request_sync");
    public static final class_2960 WITHDRAW = CompactStorageMod.id("withdraw");
    public static final class_2960 CONTENTS_SYNC = CompactStorageMod.id("contents_sync");
    public static final class_2960 ACCESS_SYNC = CompactStorageMod.id("access_sync");
    public static final class_2960 ADD_ACCESS = CompactStorageMod.id("add_access");
    public static final class_2960 REMOVE_ACCESS = CompactStorageMod.id("remove_access");
    public static final class_2960 SELECT_REMOTE = CompactStorageMod.id("select_remote");
    public static final class_2960 OPEN_WORKBENCH = CompactStorageMod.id("open_workbench");
    public static final class_2960 OPEN_STORAGE = CompactStorageMod.id("open_storage");
    public static final class_2960 REQUEST_CRAFTABLES = CompactStorageMod.id("request_craftables");
    public static final class_2960 CRAFTABLES_SYNC = CompactStorageMod.id("craftables_sync");
    public static final class_2960 REQUEST_CRAFT_LIMIT = CompactStorageMod.id("request_craft_limit");
    public static final class_2960 CRAFT_LIMIT_SYNC = CompactStorageMod.id("craft_limit_sync");
    public static final class_2960 REQUEST_CRAFT_PREVIEW = CompactStorageMod.id("request_craft_preview");
    public static final class_2960 CRAFT_PREVIEW_SYNC = CompactStorageMod.id("craft_preview_sync");
    public static final class_2960 CRAFT_STATUS_SYNC = CompactStorageMod.id("craft_status_sync");
    public static final class_2960 OPEN_MACHINE = CompactStorageMod.id("open_machine");
    public static final class_2960 REQUEST_MACHINE_RECIPES = CompactStorageMod.id("request_machine_recipes");
    public static final class_2960 MACHINE_RECIPES_SYNC = CompactStorageMod.id("machine_recipes_sync");
    public static final class_2960 REQUEST_MACHINE_LIMIT = CompactStorageMod.id("request_machine_limit");
    public static final class_2960 MACHINE_LIMIT_SYNC = CompactStorageMod.id("machine_limit_sync");
    public static final class_2960 REQUEST_MACHINE_PREVIEW = CompactStorageMod.id("request_machine_preview");
    public static final class_2960 MACHINE_PREVIEW_SYNC = CompactStorageMod.id("machine_preview_sync");
    public static final class_2960 OPEN_GUIDE = CompactStorageMod.id("open_guide");
    public static final class_2960 START_MACHINE = CompactStorageMod.id("start_machine");
    public static final class_2960 STOP_MACHINE = CompactStorageMod.id("stop_machine");
    public static final class_2960 FILL_REPLICATOR_CELL = CompactStorageMod.id("fill_replicator_cell");
    public static final class_2960 MACHINE_STATUS_SYNC = CompactStorageMod.id("machine_status_sync");
    public static final class_2960 START_CRAFTING = CompactStorageMod.id("start_crafting");
    public static final class_2960 STOP_CRAFTING = CompactStorageMod.id("stop_crafting");
    public static final class_2960 REQUEST_RECIPE_PREFERENCES = CompactStorageMod.id("request_recipe_preferences");
    public static final class_2960 RECIPE_PREFERENCES_SYNC = CompactStorageMod.id("recipe_preferences_sync");
    public static final class_2960 SET_RECIPE_PREFERENCE = CompactStorageMod.id("set_recipe_preference");
    public static final class_2960 REQUEST_STORED_FLUIDS = CompactStorageMod.id("request_stored_fluids");
    public static final class_2960 STORED_FLUIDS_SYNC = CompactStorageMod.id("stored_fluids_sync");
    public static final class_2960 FILL_STORED_FLUID_CELL = CompactStorageMod.id("fill_stored_fluid_cell");
    public static final class_2960 SET_STORAGE_NAME = CompactStorageMod.id("set_storage_name");
    public static final class_2960 REQUEST_ACCESS_LOG = CompactStorageMod.id("request_access_log");
    public static final class_2960 ACCESS_LOG_SYNC = CompactStorageMod.id("access_log_sync");

    /**
     * Private so that no instances are created; every entry point is static.
     */
    private StorageNetworking() {
    }

    /**
     * Each receiver reads everything it needs from buf before calling server.execute. The
     * scheduled lambdas capture only the decoded values, never buf, so nothing reads the buffer
     * after the receiver returns.
     */
    public static void registerServerReceivers() {
        // Only the owner gets the log. getStorageFromCurrentHandler accepts a storage, workbench
        // or machine screen, so the log can be requested from any of the three.
        ServerPlayNetworking.registerGlobalReceiver(REQUEST_ACCESS_LOG, (server, player, handler, buf, responseSender) -> server.execute(() -> {
            CompactStorageBlockEntity storage = getStorageFromCurrentHandler(player);
            if (storage != null && storage.isOwner(player)) {
                sendAccessLog(player, storage);
            }
        }));
        ServerPlayNetworking.registerGlobalReceiver(SET_STORAGE_NAME, (server, player, handler, buf, responseSender) -> {
            class_2338 pos = buf.method_10811();
            // The name is read with a limit of 32 characters, the same limit sendAccess uses when
            // it writes names.
            String name = buf.method_10800(32);
            server.execute(() -> {
                // The naming screen must be open for the same position the packet names. Without
                // this, a client could rename any storage it owns just by sending a different pos.
                if (!(player.field_7512 instanceof StorageNamingScreenHandler naming) || !naming.getBlockPos().equals(pos)) {
                    return;
                }
                // The block entity is looked up again in the player's world at pos, not taken from
                // the handler, and ownership is checked on that fresh lookup.
                class_2586 blockEntity = player.method_51469().method_8321(pos);
                if (!(blockEntity instanceof CompactStorageBlockEntity storage) || !storage.isOwner(player)) {
                    return;
                }
                storage.setStorageName(name);
                // This call only runs after a successful rename. Every failed check above returns
                // without any reply.
                player.method_7346();
            });
        });
        // The snapshot goes out before the access data. Both are skipped when getOpenStorage
        // refuses, for example when pos is not the position of the open storage screen.
        ServerPlayNetworking.registerGlobalReceiver(REQUEST_SYNC, (server, player, handler, buf, responseSender) -> {
            class_2338 pos = buf.method_10811();
            server.execute(() -> {
                CompactStorageBlockEntity storage = getOpenStorage(player, pos);
                if (storage != null) {
                    sendSnapshot(player, storage);
                    sendAccess(player, storage);
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(ADD_ACCESS, (server, player, handler, buf, responseSender) -> {
            String requestedName = buf.method_10800(32);
            server.execute(() -> {
                // When the open handler is not a storage screen, the fallback
                // class_2338.field_10980 is passed. getOpenStorage then fails its first check and
                // returns null, so the request does nothing. Only the owner can grant access.
                CompactStorageBlockEntity storage = getOpenStorage(player, player.field_7512 instanceof CompactStorageScreenHandler screenHandler
                        ? screenHandler.getBlockPos() : class_2338.field_10980);
                if (storage == null || !storage.isOwner(player)) {
                    return;
                }
                // The target is matched by profile name, ignoring case, among online players only.
                // When several names match, the first in list order wins. Offline players cannot
                // be added this way.
                class_3222 target = server.method_3760().method_14571().stream()
                        .filter(candidate -> candidate.method_7334().getName().equalsIgnoreCase(requestedName))
                        .findFirst().orElse(null);
                if (target == null) {
                    // The requested name is echoed back in the message so the owner sees what
                    // failed. The allowed list is left unchanged.
                    player.method_7353(class_2561.method_43469("message.ozzz_digital_storage.player_not_found", requestedName), true);
                    return;
                }
                // The target's method_5667 value is stored together with the profile name as it is
                // currently spelled, not with the spelling the owner typed.
                storage.addAllowedPlayer(target.method_5667(), target.method_7334().getName());
                // Every player viewing this storage gets the new list, not only the owner who
                // changed it.
                sendAccessToViewers(storage);
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(REMOVE_ACCESS, (server, player, handler, buf, responseSender) -> {
            String requestedName = buf.method_10800(32);
            server.execute(() -> {
                CompactStorageBlockEntity storage = getOpenStorage(player, player.field_7512 instanceof CompactStorageScreenHandler screenHandler
                        ? screenHandler.getBlockPos() : class_2338.field_10980);
                // The conditions short-circuit left to right, so removeAllowedPlayer only runs for
                // the owner. Viewers are refreshed only when it reports that something was
                // removed.
                if (storage != null && storage.isOwner(player) && storage.removeAllowedPlayer(requestedName)) {
                    sendAccessToViewers(storage);
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(WITHDRAW, (server, player, handler, buf, responseSender) -> {
            class_2338 pos = buf.method_10811();
            class_1799 requestedStack = buf.method_10819();
            // The amount is clamped to 1..64. For example, 0 becomes 1, -5 becomes 1, and 500
            // becomes 64.
            int requestedAmount = Math.max(1, Math.min(64, buf.method_10816()));
            server.execute(() -> withdraw(player, pos, requestedStack, requestedAmount));
        });
        ServerPlayNetworking.registerGlobalReceiver(SELECT_REMOTE, (server, player, handler, buf, responseSender) -> {
            // The payload is an identifier, read as the dimension key, followed by the position.
            // The client must write them in that order.
            RemoteStorageTarget target = new RemoteStorageTarget(class_5321.method_29179(class_7924.field_41223, buf.method_10810()), buf.method_10811());
            server.execute(() -> {
                // Only targets that the selection screen itself lists are accepted. An arbitrary
                // dimension and position sent by the client is ignored.
                if (!(player.field_7512 instanceof RemoteStorageSelectionScreenHandler selection) || !selection.contains(target)) {
                    return;
                }
                class_3218 targetWorld = player.method_5682().method_3847(target.dimension());
                if (targetWorld != null) {
                    // Make sure the target chunk is loaded before looking up the block entity
                    targetWorld.method_22350(target.pos());
                    class_2586 blockEntity = targetWorld.method_8321(target.pos());
                    // Both the block type and canRemoteAccess are checked on the looked-up entity
                    // before the screen opens. A storage that has been removed or replaced at that
                    // spot is skipped.
                    if (blockEntity instanceof CompactStorageBlockEntity storage && storage.canRemoteAccess(player)) {
                        PocketBlackHoleItem.openStorageScreen(player, storage);
                    }
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(OPEN_WORKBENCH, (server, player, handler, buf, responseSender) -> server.execute(() -> {
            // The session kind is read from the handler that is open now, before a new screen
            // replaces it. This way the workbench keeps the same black-hole mode as the screen it
            // was opened from.
            boolean blackHoleSession = isBlackHoleSession(player);
            CompactStorageBlockEntity storage = getStorageFromCurrentHandler(player);
            if (storage != null && storage.hasWorkbench()) {
                storage.openWorkbench(player, blackHoleSession);
            }
        }));
        ServerPlayNetworking.registerGlobalReceiver(OPEN_STORAGE, (server, player, handler, buf, responseSender) -> server.execute(() -> {
            boolean blackHoleSession = isBlackHoleSession(player);
            CompactStorageBlockEntity storage = getStorageFromCurrentHandler(player);
            if (storage == null) {
                return;
            }
            // In a black-hole session, the storage screen is opened through PocketBlackHoleItem.
            // Otherwise method_17355 opens it with the storage entity itself.
            if (blackHoleSession) {
                PocketBlackHoleItem.openStorageScreen(player, storage);
            } else {
                player.method_17355(storage);
            }
        }));
        ServerPlayNetworking.registerGlobalReceiver(REQUEST_RECIPE_PREFERENCES, (server, player, handler, buf, responseSender) -> server.execute(() -> {
            CompactStorageBlockEntity storage = getStorageFromCurrentHandler(player);
            if (storage != null) {
                sendRecipePreferences(player, storage);
            }
        }));
        ServerPlayNetworking.registerGlobalReceiver(SET_RECIPE_PREFERENCE, (server, player, handler, buf, responseSender) -> {
            // The clear flag decides the rest of the layout. When it is true, no machine code or
            // recipe id follow, and neither is read.
            String outputKey = buf.method_10800(32767);
            boolean clear = buf.readBoolean();
            int machineCode = clear ? 0 : buf.method_10816();
            class_2960 recipeId = clear ? null : buf.method_10810();
            server.execute(() -> {
                CompactStorageBlockEntity storage = getStorageFromCurrentHandler(player);
                if (storage == null) {
                    return;
                }
                if (clear) {
                    storage.clearRecipePreference(outputKey);
                } else {
                    // Machine code 0 means no machine; any other code is one above the machine's
                    // index. For example, code 3 selects IntegratedMachine.byIndex(2). This
                    // matches the index + 1 encoding the send methods use.
                    storage.setRecipePreference(outputKey, machineCode == 0 ? null : IntegratedMachine.byIndex(machineCode - 1), recipeId);
                }
                // The whole preference list is sent back after every change, so the client never
                // has to apply edits on its own.
                sendRecipePreferences(player, storage);
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(REQUEST_STORED_FLUIDS, (server, player, handler, buf, responseSender) -> server.execute(() -> {
            CompactStorageBlockEntity storage = getStorageFromCurrentHandler(player);
            if (storage != null) {
                sendStoredFluids(player, storage);
            }
        }));
        ServerPlayNetworking.registerGlobalReceiver(FILL_STORED_FLUID_CELL, (server, player, handler, buf, responseSender) -> {
            // A payload whose NBT reads as null is dropped inside the scheduled task, before any
            // lookup of the fluid variant.
            class_2487 variantNbt = buf.method_10798();
            server.execute(() -> {
                CompactStorageBlockEntity storage = getStorageFromCurrentHandler(player);
                if (storage == null || variantNbt == null) {
                    return;
                }
                storage.requestPipedFluidCell(player, FluidVariant.fromNbt(variantNbt));
                // Filling a cell can change both the fluid list and the item list, so both are
                // resent to the requester.
                sendStoredFluids(player, storage);
                sendSnapshot(player, storage);
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(REQUEST_CRAFTABLES, (server, player, handler, buf, responseSender) -> server.execute(() -> {
            // Both calls pass the same storage. The craftable list is sent before the current
            // crafting status.
            if (player.field_7512 instanceof WorkbenchScreenHandler workbenchHandler
                    && workbenchHandler.getStorage() != null
                    && workbenchHandler.method_7597(player)) {
                sendCraftables(player, workbenchHandler.getStorage());
                sendCraftingStatus(player, workbenchHandler.getStorage());
            }
        }));
        ServerPlayNetworking.registerGlobalReceiver(REQUEST_CRAFT_LIMIT, (server, player, handler, buf, responseSender) -> {
            class_2960 recipeId = buf.method_10810();
            server.execute(() -> {
                if (!(player.field_7512 instanceof WorkbenchScreenHandler workbenchHandler)
                        || workbenchHandler.getStorage() == null
                        || !workbenchHandler.method_7597(player)) {
                    return;
                }
                CompactStorageBlockEntity storage = workbenchHandler.getStorage();
                // The limit is computed in the background. Both success and failure come back
                // through server.execute, so the reply is built on the server thread. A failure is
                // only logged, and the client gets no reply.
                storage.getCraftingLimitAsync(player, recipeId).whenComplete((limit, error) -> server.execute(() -> {
                    if (error != null) {
                        CompactStorageMod.LOGGER.error("Background crafting-limit calculation failed", error);
                        return;
                    }
                    // By the time the result arrives, the player may have closed or switched
                    // screens. The reply is sent only if the same storage instance, compared by
                    // identity, is still open and usable.
                    if (!(player.field_7512 instanceof WorkbenchScreenHandler current)
                            || current.getStorage() != storage
                            || !current.method_7597(player)) {
                        return;
                    }
                    // Reply layout: storage position, recipe id, maximum count, the missing
                    // entries, then the material entries, each list written by writeEntries.
                    class_2540 response = PacketByteBufs.create();
                    response.method_10807(storage.method_11016());
                    response.method_10812(recipeId);
                    response.method_10804(limit.maximum());
                    writeEntries(response, limit.missing());
                    writeEntries(response, limit.materials());
                    ServerPlayNetworking.send(player, CRAFT_LIMIT_SYNC, response);
                }));
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(REQUEST_CRAFT_PREVIEW, (server, player, handler, buf, responseSender) -> {
            class_2960 recipeId = buf.method_10810();
            // The requested amount is clamped to 1..1,000,000 before the preview runs. For
            // example, 0 becomes 1 and 5,000,000 becomes 1,000,000.
            int amount = Math.max(1, Math.min(1_000_000, buf.method_10816()));
            server.execute(() -> {
                if (!(player.field_7512 instanceof WorkbenchScreenHandler workbenchHandler)
                        || workbenchHandler.getStorage() == null
                        || !workbenchHandler.method_7597(player)) {
                    return;
                }
                CompactStorageBlockEntity storage = workbenchHandler.getStorage();
                storage.getCraftingPreviewAsync(player, recipeId, amount).whenComplete((preview, error) -> server.execute(() -> {
                    if (error != null) {
                        CompactStorageMod.LOGGER.error("Background crafting-preview calculation failed", error);
                        return;
                    }
                    if (!(player.field_7512 instanceof WorkbenchScreenHandler current)
                            || current.getStorage() != storage
                            || !current.method_7597(player)) {
                        return;
                    }
                    class_2540 response = PacketByteBufs.create();
                    response.method_10807(storage.method_11016());
                    response.method_10812(recipeId);
                    // The clamped amount is echoed, not the raw value the client sent. The client
                    // therefore sees the amount the preview was actually computed for.
                    response.method_10804(amount);
                    writeEntries(response, preview.materials());
                    writeEntries(response, preview.steps());
                    response.method_10791(preview.estimatedTicks());
                    ServerPlayNetworking.send(player, CRAFT_PREVIEW_SYNC, response);
                }));
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(START_CRAFTING, (server, player, handler, buf, responseSender) -> {
            class_2960 recipeId = buf.method_10810();
            int amount = buf.method_10816();
            server.execute(() -> {
                if (!(player.field_7512 instanceof WorkbenchScreenHandler workbenchHandler)
                        || workbenchHandler.getStorage() == null
                        || !workbenchHandler.method_7597(player)) {
                    return;
                }
                CompactStorageBlockEntity storage = workbenchHandler.getStorage();
                // Preparation runs in the background. The commit then runs back on the server
                // thread, and every workbench viewing this storage gets the new status.
                storage.prepareCraftingStartAsync(player, recipeId, amount).whenComplete((prepared, error) -> server.execute(() -> {
                    if (error != null) {
                        CompactStorageMod.LOGGER.error("Background crafting-start calculation failed", error);
                        return;
                    }
                    storage.commitPreparedCraftingStart(player, prepared);
                    sendCraftingStatusToViewers(storage);
                }));
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(STOP_CRAFTING, (server, player, handler, buf, responseSender) -> server.execute(() -> {
            if (!(player.field_7512 instanceof WorkbenchScreenHandler workbenchHandler)
                    || workbenchHandler.getStorage() == null
                    || !workbenchHandler.method_7597(player)) {
                return;
            }
            CompactStorageBlockEntity storage = workbenchHandler.getStorage();
            // The output is read before stopCrafting, so the log entry names the job that is being
            // stopped.
            class_1799 stopped = storage.getCraftingTargetOutput();
            storage.stopCrafting();
            storage.logCraftStop(player, stopped);
            sendCraftingStatusToViewers(storage);
        }));
        ServerPlayNetworking.registerGlobalReceiver(OPEN_MACHINE, (server, player, handler, buf, responseSender) -> {
            // The machine index is used as sent, without the +1 offset that recipe preference
            // codes carry.
            IntegratedMachine machine = IntegratedMachine.byIndex(buf.method_10816());
            server.execute(() -> {
                boolean blackHoleSession = isBlackHoleSession(player);
                CompactStorageBlockEntity storage = getStorageFromCurrentHandler(player);
                // The screen opens only if the storage has that machine. The session kind read
                // above is passed on to the new screen.
                if (storage != null && storage.hasMachine(machine)) {
                    storage.openMachine(player, machine, blackHoleSession);
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(REQUEST_MACHINE_RECIPES, (server, player, handler, buf, responseSender) -> server.execute(() -> {
            if (player.field_7512 instanceof MachineScreenHandler machineHandler
                    && machineHandler.getStorage() != null
                    && machineHandler.method_7597(player)) {
                // Recipes are sent before status, both for the machine the open handler belongs
                // to.
                sendMachineRecipes(player, machineHandler.getStorage(), machineHandler.getMachine());
                sendMachineStatus(player, machineHandler.getStorage());
            }
        }));
        ServerPlayNetworking.registerGlobalReceiver(REQUEST_MACHINE_LIMIT, (server, player, handler, buf, responseSender) -> {
            class_2960 recipeId = buf.method_10810();
            server.execute(() -> {
                if (!(player.field_7512 instanceof MachineScreenHandler machineHandler)
                        || machineHandler.getStorage() == null
                        || !machineHandler.method_7597(player)) {
                    return;
                }
                CompactStorageBlockEntity storage = machineHandler.getStorage();
                IntegratedMachine machine = machineHandler.getMachine();
                storage.getMachineCraftingLimitAsync(player, machine, recipeId).whenComplete((limit, error) -> server.execute(() -> {
                    if (error != null) {
                        CompactStorageMod.LOGGER.error("Background machine-limit calculation failed", error);
                        return;
                    }
                    // Besides the storage, the machine must still match, because the same storage
                    // can show different machine screens. A result for one machine is never sent
                    // to another machine's screen.
                    if (!(player.field_7512 instanceof MachineScreenHandler current)
                            || current.getStorage() != storage
                            || current.getMachine() != machine
                            || !current.method_7597(player)) {
                        return;
                    }
                    class_2540 response = PacketByteBufs.create();
                    response.method_10807(storage.method_11016());
                    response.method_10812(recipeId);
                    response.method_10804(limit.maximum());
                    writeEntries(response, limit.missing());
                    writeEntries(response, limit.materials());
                    ServerPlayNetworking.send(player, MACHINE_LIMIT_SYNC, response);
                }));
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(REQUEST_MACHINE_PREVIEW, (server, player, handler, buf, responseSender) -> {
            class_2960 recipeId = buf.method_10810();
            // The amount is clamped to 1..1,000,000, as for the workbench preview.
            int amount = Math.max(1, Math.min(1_000_000, buf.method_10816()));
            server.execute(() -> {
                if (!(player.field_7512 instanceof MachineScreenHandler machineHandler)
                        || machineHandler.getStorage() == null
                        || !machineHandler.method_7597(player)) {
                    return;
                }
                CompactStorageBlockEntity storage = machineHandler.getStorage();
                IntegratedMachine machine = machineHandler.getMachine();
                storage.getMachineCraftingPreviewAsync(player, machine, recipeId, amount).whenComplete((preview, error) -> server.execute(() -> {
                    if (error != null) {
                        CompactStorageMod.LOGGER.error("Background machine-preview calculation failed", error);
                        return;
                    }
                    if (!(player.field_7512 instanceof MachineScreenHandler current)
                            || current.getStorage() != storage
                            || current.getMachine() != machine
                            || !current.method_7597(player)) {
                        return;
                    }
                    class_2540 response = PacketByteBufs.create();
                    response.method_10807(storage.method_11016());
                    response.method_10812(recipeId);
                    response.method_10804(amount);
                    writeEntries(response, preview.materials());
                    writeEntries(response, preview.steps());
                    response.method_10791(preview.estimatedTicks());
                    ServerPlayNetworking.send(player, MACHINE_PREVIEW_SYNC, response);
                }));
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(START_MACHINE, (server, player, handler, buf, responseSender) -> {
            class_2960 recipeId = buf.method_10810();
            int amount = buf.method_10816();
            server.execute(() -> {
                if (!(player.field_7512 instanceof MachineScreenHandler machineHandler)
                        || machineHandler.getStorage() == null
                        || !machineHandler.method_7597(player)) {
                    return;
                }
                CompactStorageBlockEntity storage = machineHandler.getStorage();
                IntegratedMachine machine = machineHandler.getMachine();
                // The recycler starts right away on the server thread and skips the background
                // preparation. Every viewer is then refreshed.
                if (machine == IntegratedMachine.RECYCLER) {
                    storage.startMachineCrafting(player, machine, recipeId, amount);
                    sendMachineStatusToViewers(storage);
                    return;
                }
                // Every other machine is prepared in the background and committed on the server
                // thread. Failures are logged, and nothing is committed.
                storage.prepareMachineStartAsync(player, machine, recipeId, amount).whenComplete((prepared, error) -> server.execute(() -> {
                    if (error != null) {
                        CompactStorageMod.LOGGER.error("Background machine-start calculation failed", error);
                        return;
                    }
                    storage.commitPreparedMachineStart(player, prepared);
                    sendMachineStatusToViewers(storage);
                }));
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(STOP_MACHINE, (server, player, handler, buf, responseSender) -> server.execute(() -> {
            if (!(player.field_7512 instanceof MachineScreenHandler machineHandler)
                    || machineHandler.getStorage() == null
                    || !machineHandler.method_7597(player)) {
                return;
            }
            CompactStorageBlockEntity storage = machineHandler.getStorage();
            // The output is captured before stopMachineCrafting so that the log records the job
            // being stopped.
            class_1799 stopped = storage.getMachineTargetOutput();
            storage.stopMachineCrafting();
            storage.logCraftStop(player, stopped);
            sendMachineStatusToViewers(storage);
        }));
        ServerPlayNetworking.registerGlobalReceiver(FILL_REPLICATOR_CELL, (server, player, handler, buf, responseSender) -> server.execute(() -> {
            // The request only counts from an open fluid replicator screen. Requests from any
            // other machine's screen are ignored.
            if (player.field_7512 instanceof MachineScreenHandler machineHandler
                    && machineHandler.getMachine() == IntegratedMachine.FLUID_REPLICATOR
                    && machineHandler.getStorage() != null
                    && machineHandler.method_7597(player)) {
                machineHandler.getStorage().requestReplicatorCell(player);
                // The status goes to every viewer of the storage, and the refreshed recipe list
                // goes to the requester only.
                sendMachineStatusToViewers(machineHandler.getStorage());
                sendMachineRecipes(player, machineHandler.getStorage(), machineHandler.getMachine());
            }
        }));
    }

    /**
     * Withdraws in this order: preview, capacity check, extract, hand to the inventory, and either
     * put back or log. The method silently does nothing when the storage screen is not open at pos
     * or not reachable.
     */
    private static void withdraw(class_3222 player, class_2338 pos, class_1799 requestedStack, int amount) {
        CompactStorageBlockEntity storage = getOpenStorage(player, pos);
        if (storage == null) {
            return;
        }

        // The capacity check uses the preview, before extract is called. A withdrawal the
        // inventory cannot hold is turned away without extract ever running.
        class_1799 preview = storage.previewExtract(requestedStack, amount);
        if (preview.method_7960() || inventoryCapacity(player, preview) < preview.method_7947()) {
            return;
        }

        class_1799 extracted = storage.extract(requestedStack, amount);
        // extract can still return an empty stack even after a non-empty preview. In that case
        // nothing is logged or inserted.
        if (extracted.method_7960()) {
            return;
        }

        // The logged copy and count are taken before method_7394 is called on extracted. This
        // keeps the log values independent of what that call does to the stack.
        class_1799 loggedStack = extracted.method_46651(1);
        int loggedCount = extracted.method_7947();
        // When method_7394 returns false, whatever is left in extracted goes back into the storage
        // with its current count, and no log entry is made.
        if (!player.method_31548().method_7394(extracted)) {
            storage.insertFromLinkedDevice(extracted, extracted.method_7947());
        } else {
            // A log entry is written only after a successful hand-over, under the fixed category
            // text shown here.
            storage.logItemAccess(player, "Взято", loggedStack, loggedCount);
        }
    }

    /**
     * Sums the room in the slots of field_7547. An empty slot counts a full stack (method_7914) of
     * requested. A slot that method_31577 matches with requested counts its remaining room. The
     * loop stops as soon as the sum reaches one full stack. For example, with a stack limit of 64,
     * a matching slot holding 40 adds 24, and a following empty slot adds 64. The method then
     * returns 88 without looking at further slots.
     */
    private static int inventoryCapacity(class_3222 player, class_1799 requested) {
        int capacity = 0;
        for (class_1799 stack : player.method_31548().field_7547) {
            if (stack.method_7960()) {
                capacity += requested.method_7914();
            } else if (class_1799.method_31577(stack, requested)) {
                // Math.max keeps an overfull slot from lowering the total. A slot holding more
                // than its limit adds 0.
                capacity += Math.max(0, stack.method_7914() - stack.method_7947());
            }
            if (capacity >= requested.method_7914()) {
                return capacity;
            }
        }
        return capacity;
    }

    /**
     * Returns the storage only if a storage screen is open at exactly pos, its entity has a world,
     * and method_7597 passes. Any failed check returns null.
     */
    private static CompactStorageBlockEntity getOpenStorage(class_3222 player, class_2338 pos) {
        if (!(player.field_7512 instanceof CompactStorageScreenHandler screenHandler)
                || !screenHandler.getBlockPos().equals(pos)) {
            return null;
        }

        CompactStorageBlockEntity storage = screenHandler.getStorage();
        if (storage == null || storage.method_10997() == null || !screenHandler.method_7597(player)) {
            return null;
        }

        // "Local" requires the same world and a method_5649 value of at most 64.0, measured to the
        // block's centre. For a block at (10, 64, 10), the centre is (10.5, 64.5, 10.5). When the
        // player is not local, canRemoteAccess decides.
        boolean local = player.method_37908() == storage.method_10997()
                && player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) <= 64.0;
        return local || storage.canRemoteAccess(player) ? storage : null;
    }

    /**
     * Tries storage, workbench and machine handlers in that order, and the first usable one wins.
     * Callers can therefore act from any of the three screens. The method returns null when none
     * applies.
     */
    private static CompactStorageBlockEntity getStorageFromCurrentHandler(class_3222 player) {
        if (player.field_7512 instanceof CompactStorageScreenHandler handler
                && handler.getStorage() != null
                && handler.method_7597(player)) {
            return handler.getStorage();
        }
        if (player.field_7512 instanceof WorkbenchScreenHandler workbenchHandler
                && workbenchHandler.getStorage() != null
                && workbenchHandler.method_7597(player)) {
            return workbenchHandler.getStorage();
        }
        if (player.field_7512 instanceof MachineScreenHandler machineHandler
                && machineHandler.getStorage() != null
                && machineHandler.method_7597(player)) {
            return machineHandler.getStorage();
        }
        return null;
    }

    /**
     * Returns false for any other kind of handler, so requests from unrelated screens open the
     * normal, non-black-hole views.
     */
    private static boolean isBlackHoleSession(class_3222 player) {
        if (player.field_7512 instanceof CompactStorageScreenHandler handler) {
            return handler.isOpenedWithBlackHole();
        }
        if (player.field_7512 instanceof WorkbenchScreenHandler workbenchHandler) {
            return workbenchHandler.isOpenedWithBlackHole();
        }
        if (player.field_7512 instanceof MachineScreenHandler machineHandler) {
            return machineHandler.isOpenedWithBlackHole();
        }
        return false;
    }

    /**
     * Layout: position, entry count, then a stack and a count for each entry. The count is written
     * separately from the stack, so it can go beyond a single stack's size.
     */
    public static void sendSnapshot(class_3222 player, CompactStorageBlockEntity storage) {
        List<StoredEntry> entries = storage.getEntries();
        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(storage.method_11016());
        buf.method_10804(entries.size());
        for (StoredEntry entry : entries) {
            buf.method_10793(entry.stack());
            buf.method_10791(entry.count());
        }
        ServerPlayNetworking.send(player, CONTENTS_SYNC, buf);
    }

    /**
     * Does nothing when the storage has no world or no server. Each player with a usable storage
     * screen on this storage gets a fresh snapshot and the fluid list.
     */
    public static void sendSnapshotsToViewers(CompactStorageBlockEntity storage) {
        if (storage.method_10997() == null || storage.method_10997().method_8503() == null) {
            return;
        }
        for (class_3222 viewer : storage.method_10997().method_8503().method_3760().method_14571()) {
            if (viewer.field_7512 instanceof CompactStorageScreenHandler handler
                    && handler.getStorage() == storage
                    && handler.method_7597(viewer)) {
                sendSnapshot(viewer, storage);
                sendStoredFluids(viewer, storage);
            }
        }
    }

    /**
     * Layout: position, owner name, whether this receiver is the owner, the allowed names, then
     * the online names. Each list is a count followed by names of at most 32 characters. The
     * online names are sorted ignoring case, so the order shown does not depend on join order.
     */
    public static void sendAccess(class_3222 player, CompactStorageBlockEntity storage) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(storage.method_11016());
        buf.method_10788(storage.getOwnerName(), 32);
        buf.method_52964(storage.isOwner(player));
        List<String> allowed = storage.getAllowedPlayerNames();
        buf.method_10804(allowed.size());
        allowed.forEach(name -> buf.method_10788(name, 32));

        List<String> online = player.method_5682().method_3760().method_14571().stream()
                .map(candidate -> candidate.method_7334().getName())
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        buf.method_10804(online.size());
        online.forEach(name -> buf.method_10788(name, 32));
        ServerPlayNetworking.send(player, ACCESS_SYNC, buf);
    }

    /**
     * Each entry is written as time, category (at most 24 characters), actor (at most 64), detail
     * (at most 256), item, count, then its material list as count and stack/count pairs.
     */
    public static void sendAccessLog(class_3222 player, CompactStorageBlockEntity storage) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(storage.method_11016());
        List<CompactStorageBlockEntity.AccessLogEntry> entries = storage.getAccessLog();
        buf.method_10804(entries.size());
        for (CompactStorageBlockEntity.AccessLogEntry entry : entries) {
            buf.method_52974(entry.time());
            buf.method_10788(entry.category(), 24);
            buf.method_10788(entry.actor(), 64);
            buf.method_10788(entry.detail(), 256);
            buf.method_10793(entry.item());
            buf.method_10791(entry.count());
            buf.method_10804(entry.materials().size());
            for (StoredEntry material : entry.materials()) {
                buf.method_10793(material.stack());
                buf.method_10791(material.count());
            }
        }
        ServerPlayNetworking.send(player, ACCESS_LOG_SYNC, buf);
    }

    /**
     * Goes to every online player whose open handler is a storage screen for this same storage
     * instance. This is how access changes made by the owner reach everyone looking at it.
     */
    private static void sendAccessToViewers(CompactStorageBlockEntity storage) {
        if (storage.method_10997() == null) {
            return;
        }
        for (class_3222 viewer : storage.method_10997().method_8503().method_3760().method_14571()) {
            if (viewer.field_7512 instanceof CompactStorageScreenHandler screen && screen.getStorage() == storage) {
                sendAccess(viewer, storage);
            }
        }
    }

    /**
     * For each recipe, sends the recipe id (comp_1932), the result stack from method_8110 given
     * the world's method_30349 value, and the maximum number of crafts. The method reads the
     * storage's world without a null check, so it is only called for a storage that has one.
     */
    public static void sendCraftables(class_3222 player, CompactStorageBlockEntity storage) {
        List<CompactStorageBlockEntity.CraftableRecipe> recipes = storage.getCraftableRecipes(player);
        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(storage.method_11016());
        buf.method_10804(recipes.size());
        for (CompactStorageBlockEntity.CraftableRecipe recipe : recipes) {
            buf.method_10812(recipe.recipe().comp_1932());
            buf.method_10793(recipe.recipe().comp_1933().method_8110(storage.method_10997().method_30349()));
            buf.method_10804(recipe.maxCrafts());
        }
        ServerPlayNetworking.send(player, CRAFTABLES_SYNC, buf);
    }

    public static void sendCraftingStatus(class_3222 player, CompactStorageBlockEntity storage) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(storage.method_11016());
        buf.method_10793(storage.getCurrentCraftingOutput());
        IntegratedMachine machine = storage.getCurrentCraftingMachine();
        // Uses the same encoding as the preference codes: 0 for no machine, otherwise index + 1,
        // so index 0 is sent as 1.
        buf.method_10804(machine == null ? 0 : machine.index() + 1);
        writeEntries(buf, storage.getRemainingCraftingSteps());
        buf.method_10791(storage.getRemainingCraftingTicks());
        // The pause reason is written last, after the remaining ticks. The client must read it
        // last as well.
        buf.method_10805(storage.getCraftingPauseReason());
        ServerPlayNetworking.send(player, CRAFT_STATUS_SYNC, buf);
    }

    /**
     * Only workbench viewers of this storage get the status. Machine screens are refreshed
     * separately by sendMachineStatusToViewers.
     */
    public static void sendCraftingStatusToViewers(CompactStorageBlockEntity storage) {
        if (storage.method_10997() == null || storage.method_10997().method_8503() == null) {
            return;
        }
        for (class_3222 viewer : storage.method_10997().method_8503().method_3760().method_14571()) {
            if (viewer.field_7512 instanceof WorkbenchScreenHandler handler
                    && handler.getStorage() == storage
                    && handler.method_7597(viewer)) {
                sendCraftingStatus(viewer, storage);
            }
        }
    }

    /**
     * Layout: position, recipe count, then the id, output stack and maximum crafts for each
     * recipe. The list is built for this player and this machine, so two viewers may get different
     * lists.
     */
    public static void sendMachineRecipes(class_3222 player, CompactStorageBlockEntity storage, IntegratedMachine machine) {
        List<CompactStorageBlockEntity.MachineRecipeView> recipes = storage.getMachineRecipes(player, machine);
        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(storage.method_11016());
        buf.method_10804(recipes.size());
        for (CompactStorageBlockEntity.MachineRecipeView recipe : recipes) {
            buf.method_10812(recipe.recipeId());
            buf.method_10793(recipe.output());
            buf.method_10804(recipe.maxCrafts());
        }
        ServerPlayNetworking.send(player, MACHINE_RECIPES_SYNC, buf);
    }

    /**
     * Same layout as sendCraftingStatus, but filled from the machine job's output, step machine,
     * remaining steps, ticks and pause reason.
     */
    public static void sendMachineStatus(class_3222 player, CompactStorageBlockEntity storage) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(storage.method_11016());
        buf.method_10793(storage.getCurrentMachineOutput());
        IntegratedMachine machine = storage.getCurrentMachineStepMachine();
        buf.method_10804(machine == null ? 0 : machine.index() + 1);
        writeEntries(buf, storage.getRemainingMachineSteps());
        buf.method_10791(storage.getRemainingMachineTicks());
        buf.method_10805(storage.getMachinePauseReason());
        ServerPlayNetworking.send(player, MACHINE_STATUS_SYNC, buf);
    }

    /**
     * Only viewers with a usable machine screen on this storage are refreshed, whichever machine
     * that screen shows.
     */
    public static void sendMachineStatusToViewers(CompactStorageBlockEntity storage) {
        if (storage.method_10997() == null || storage.method_10997().method_8503() == null) {
            return;
        }
        for (class_3222 viewer : storage.method_10997().method_8503().method_3760().method_14571()) {
            if (viewer.field_7512 instanceof MachineScreenHandler handler
                    && handler.getStorage() == storage
                    && handler.method_7597(viewer)) {
                sendMachineStatus(viewer, storage);
            }
        }
    }

    /**
     * Nested layout. For each output: key, output stack and option count. For each option: recipe
     * id, machine code (0 or index + 1), output stack, the selected and source flags, then the
     * inputs and outputs as a count followed by stacks.
     */
    public static void sendRecipePreferences(class_3222 player, CompactStorageBlockEntity storage) {
        List<CompactStorageBlockEntity.RecipePreferenceView> views = storage.getRecipePreferenceViews();
        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(storage.method_11016());
        buf.method_10804(views.size());
        for (CompactStorageBlockEntity.RecipePreferenceView view : views) {
            buf.method_10814(view.outputKey());
            buf.method_10793(view.output());
            buf.method_10804(view.options().size());
            for (CompactStorageBlockEntity.RecipePreferenceOption option : view.options()) {
                buf.method_10812(option.recipeId());
                buf.method_10804(option.machine() == null ? 0 : option.machine().index() + 1);
                buf.method_10793(option.output());
                buf.method_52964(option.selected());
                buf.method_52964(option.source());
                buf.method_10804(option.inputs().size());
                for (class_1799 input : option.inputs()) {
                    buf.method_10793(input);
                }
                buf.method_10804(option.outputs().size());
                for (class_1799 output : option.outputs()) {
                    buf.method_10793(output);
                }
            }
        }
        ServerPlayNetworking.send(player, RECIPE_PREFERENCES_SYNC, buf);
    }

    /**
     * Each fluid is sent as its variant's NBT plus its amount. The fixed PIPED_FLUID_CAPACITY
     * follows after the list, so the client reads it after the last fluid.
     */
    public static void sendStoredFluids(class_3222 player, CompactStorageBlockEntity storage) {
        List<CompactStorageBlockEntity.StoredFluid> fluids = storage.getStoredFluids();
        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(storage.method_11016());
        buf.method_10804(fluids.size());
        for (CompactStorageBlockEntity.StoredFluid fluid : fluids) {
            buf.method_10794(fluid.variant().toNbt());
            buf.method_10791(fluid.amount());
        }
        buf.method_10791(CompactStorageBlockEntity.PIPED_FLUID_CAPACITY);
        ServerPlayNetworking.send(player, STORED_FLUIDS_SYNC, buf);
    }

    /**
     * Writes a count, then a stack and a count for each entry. The limit, preview and status
     * packets use it, and an empty list is written as just a count of 0.
     */
    private static void writeEntries(class_2540 buf, List<StoredEntry> entries) {
        buf.method_10804(entries.size());
        for (StoredEntry entry : entries) {
            buf.method_10793(entry.stack());
            buf.method_10791(entry.count());
        }
    }
}
