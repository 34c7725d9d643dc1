/*
 * Item that, on use, looks up remote compact storages reachable from the player's block position
 * through CompactStorageBlockEntity.findRemoteStorages and acts on how many it finds. With none it
 * sends a translated message. With exactly one it opens that storage's screen directly. With
 * several it opens a selection screen built by SelectionFactory. The one-target and many-target
 * paths both grant the black-hole advancement before opening anything. openStorageScreen wraps a
 * storage in an ExtendedScreenHandlerFactory whose title, opening data and menu all come from that
 * block entity, and it is public so it can be called from elsewhere.
 */
package ru.jalneren.compactstorage.item;

import java.util.List;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

import ru.jalneren.compactstorage.advancement.ModAdvancements;
import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;
import ru.jalneren.compactstorage.remote.RemoteStorageTarget;
import ru.jalneren.compactstorage.screen.CompactStorageScreenHandler;
import ru.jalneren.compactstorage.screen.RemoteStorageSelectionScreenHandler;

public final class PocketBlackHoleItem extends class_1792 {
    public PocketBlackHoleItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        // When field_9236 is set, the method returns early with method_29237(stack, true), so the
        // lookup and screen opening only happen on the other branch.
        if (world.field_9236) {
            return class_1271.method_29237(stack, true);
        }
        // The lookup and method_17355 need class_3218 and class_3222 instances, so any other world
        // or player gets method_22430 and nothing opens.
        if (!(world instanceof class_3218 serverWorld) || !(player instanceof class_3222 serverPlayer)) {
            return class_1271.method_22430(stack);
        }
        List<RemoteStorageTarget> targets = CompactStorageBlockEntity.findRemoteStorages(serverWorld, player.method_24515(), player);
        if (targets.isEmpty()) {
            player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.no_remote_storage"), true);
        } else if (targets.size() == 1) {
            ModAdvancements.grantBlackHoleUsed(serverPlayer);
            openStorage(serverPlayer, targets.get(0));
        } else {
            ModAdvancements.grantBlackHoleUsed(serverPlayer);
            serverPlayer.method_17355(new SelectionFactory(targets));
        }
        // Every remaining path, including the empty-list one, ends with method_29237(stack,
        // false), which differs from the early return only in its boolean argument.
        return class_1271.method_29237(stack, false);
    }

    /**
     * Resolves the target's dimension through the player's server. If that dimension is not found,
     * the block at pos is no longer a CompactStorageBlockEntity, or canRemoteAccess rejects the
     * player, nothing opens and no message is sent.
     */
    private static void openStorage(class_3222 player, RemoteStorageTarget target) {
        class_3218 targetWorld = player.method_5682().method_3847(target.dimension());
        if (targetWorld == null) {
            return;
        }
        // Make sure the target chunk is loaded before looking up the block entity
        targetWorld.method_22350(target.pos());
        if (targetWorld.method_8321(target.pos()) instanceof CompactStorageBlockEntity storage && storage.canRemoteAccess(player)) {
            openStorageScreen(player, storage);
        }
    }

    /**
     * The anonymous factory captures storage, so its title and opening data are read from the
     * block entity when the screen opens. The handler is created with true as its fourth
     * CompactStorageScreenHandler argument.
     */
    public static void openStorageScreen(class_3222 player, CompactStorageBlockEntity storage) {
        player.method_17355(new ExtendedScreenHandlerFactory() {
            @Override
            public void writeScreenOpeningData(class_3222 openingPlayer, class_2540 buf) {
                storage.writeScreenOpeningData(openingPlayer, buf);
            }

            @Override
            public class_2561 method_5476() {
                return storage.method_5476();
            }

            @Nullable
            @Override
            public class_1703 createMenu(int syncId, class_1661 inventory, class_1657 openingPlayer) {
                return new CompactStorageScreenHandler(syncId, inventory, storage, true);
            }
        });
    }

    /**
     * Holds the target list so that the buffer written for the client and the
     * RemoteStorageSelectionScreenHandler see the same targets in the same order.
     */
    private record SelectionFactory(List<RemoteStorageTarget> targets) implements ExtendedScreenHandlerFactory {
        @Override
        public void writeScreenOpeningData(class_3222 player, class_2540 buf) {
            // The layout is the count, then for each target its dimension id, position and name. A
            // reader has to consume them in exactly this order.
            buf.method_10804(targets.size());
            for (RemoteStorageTarget target : targets) {
                buf.method_10812(target.dimension().method_29177());
                buf.method_10807(target.pos());
                // The name is written with 32 passed as the second argument.
                buf.method_10788(target.name(), 32);
            }
        }

        @Override
        public class_2561 method_5476() {
            return class_2561.method_43471("gui.ozzz_digital_storage.remote_title");
        }

        @Nullable
        @Override
        public class_1703 createMenu(int syncId, class_1661 inventory, class_1657 player) {
            return new RemoteStorageSelectionScreenHandler(syncId, targets);
        }
    }
}
