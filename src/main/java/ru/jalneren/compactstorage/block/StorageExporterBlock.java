/*
 * Defines the exporter block. It has no state properties of its own, creates a
 * StorageExporterBlockEntity at each position, and ticks it only on the server through serverTick.
 * On the server, a player placer claims ownership if none is set. On use, the server opens the
 * exporter's screen when canAccess allows it, or sends the denial to the action bar. When the
 * block is replaced by a different block in a server world, its contents drop before the base
 * removal.
 */
package ru.jalneren.compactstorage.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2338;
import net.minecraft.class_2464;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

import ru.jalneren.compactstorage.CompactStorageMod;

/**
 * The exporter pushes filtered items from the linked storage into its neighbour. Its block entity
 * does that work, so the block only creates it, ticks it on the server and opens its screen.
 */
public final class StorageExporterBlock extends class_2237 {
    public static final MapCodec<StorageExporterBlock> CODEC = method_54094(StorageExporterBlock::new);

    /**
     * No default state is set here, because the exporter declares no properties.
     */
    public StorageExporterBlock(class_4970.class_2251 settings) {
        super(settings);
    }

    @Override
    public MapCodec<StorageExporterBlock> method_53969() {
        return CODEC;
    }

    @Override
    public class_2464 method_9604(class_2680 state) {
        // The block draws its model rather than leaving rendering to the base class.
        return class_2464.field_11458;
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new StorageExporterBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
        // Clients get no ticker. On the server, serverTick is returned only for the exporter's
        // block entity type.
        return world.field_9236 ? null : method_31618(type, CompactStorageMod.STORAGE_EXPORTER_BLOCK_ENTITY, StorageExporterBlockEntity::serverTick);
    }

    @Override
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
        super.method_9567(world, pos, state, placer, stack);
        // Only a player placer on the server, with an exporter entity present, can claim the
        // exporter at placement.
        if (!world.field_9236 && placer instanceof class_1657 player
                && world.method_8321(pos) instanceof StorageExporterBlockEntity exporter) {
            exporter.claimOwnerIfAbsent(player);
        }
    }

    @Override
    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        if (world.field_9236) {
            return class_1269.field_5812;
        }
        if (world.method_8321(pos) instanceof StorageExporterBlockEntity exporter) {
            // A player who fails canAccess gets the translated denial on the action bar instead of
            // the screen.
            if (exporter.canAccess(player)) {
                player.method_17355(exporter);
            } else {
                player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.access_denied"), true);
            }
        }
        // The use is consumed on the server, whether or not an exporter entity was found.
        return class_1269.field_21466;
    }

    @Override
    public void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        // Changes that keep the exporter never drop anything. The server world is matched because
        // dropContents takes one.
        if (!state.method_27852(newState.method_26204()) && world instanceof class_3218 serverWorld
                && world.method_8321(pos) instanceof StorageExporterBlockEntity exporter) {
            // This runs before super, while the block entity is still at the position.
            exporter.dropContents(serverWorld);
        }
        super.method_9536(state, world, pos, newState, moved);
    }
}
