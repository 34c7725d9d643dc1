/*
 * Defines the storage block. It has one boolean state property, ACTIVE, and creates a
 * CompactStorageBlockEntity at each position. The block ticks that entity only on the server,
 * through the entity's static serverTick. When a server player places the block, it claims
 * ownership and opens the naming screen. Using the block opens the entity's screen once canAccess
 * passes; otherwise the player sees a denial on the action bar. When the block is really replaced
 * by a different block, the entity first detaches its construction job, and then its inventory is
 * scattered into the world.
 */
package ru.jalneren.compactstorage.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1264;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2464;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2746;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

import ru.jalneren.compactstorage.CompactStorageMod;

/**
 * The storage block. ACTIVE is written by the block entity while a queue has entries and only
 * feeds the light level; the block itself never sets it.
 */
public final class CompactStorageBlock extends class_2237 {
    /**
     * This is the codec returned by method_53969; it rebuilds the block through the one-argument
     * settings constructor.
     */
    public static final MapCodec<CompactStorageBlock> CODEC = method_54094(CompactStorageBlock::new);
    public static final class_2746 ACTIVE = class_2746.method_11825("active");

    public CompactStorageBlock(class_4970.class_2251 settings) {
        super(settings);
        // The default state starts with ACTIVE false, so a new storage adds no light until its
        // block entity changes the state.
        method_9590(method_9564().method_11657(ACTIVE, false));
    }

    @Override
    public MapCodec<CompactStorageBlock> method_53969() {
        return CODEC;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // Registering ACTIVE here is what makes the default state above, and the entity's later
        // updates, legal; a state without the property would reject them.
        builder.method_11667(ACTIVE);
    }

    @Override
    public class_2464 method_9604(class_2680 state) {
        // The block draws its normal model; without this override, the base block-with-entity
        // class would leave it invisible.
        return class_2464.field_11458;
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new CompactStorageBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
        // Clients get no ticker. On the server, the helper returns serverTick only when the
        // requested type is the storage entity type, and null otherwise.
        return world.field_9236 ? null : method_31618(type, CompactStorageMod.COMPACT_STORAGE_BLOCK_ENTITY, CompactStorageBlockEntity::serverTick);
    }

    @Override
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
        super.method_9567(world, pos, state, placer, stack);
        // The player who places the storage becomes its owner and is asked for a name at once.
        if (!world.field_9236 && placer instanceof class_3222 player
                && world.method_8321(pos) instanceof CompactStorageBlockEntity storage) {
            storage.claimOwnerIfAbsent(player);
            storage.openNaming(player);
        }
    }

    @Override
    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        // On the client, the use reports success without touching the entity; the server makes the
        // real decision.
        if (world.field_9236) {
            return class_1269.field_5812;
        }
        if (world.method_8321(pos) instanceof CompactStorageBlockEntity storage) {
            // A player who fails canAccess gets the translated denial on the action bar instead of
            // the screen.
            if (storage.canAccess(player)) {
                player.method_17355(storage);
            } else {
                player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.access_denied"), true);
            }
        }
        // The server reports the use as consumed, whether or not a storage entity was found at the
        // position.
        return class_1269.field_21466;
    }

    @Override
    public void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        // An ACTIVE change keeps the block, so only a real removal drops the modules and link
        // cards and releases a construction job.
        if (!state.method_27852(newState.method_26204()) && !world.field_9236
                && world.method_8321(pos) instanceof CompactStorageBlockEntity storage) {
            // Both calls run before super, because the block entity is still present at this point
            // and is removed afterwards.
            storage.detachConstruction();
            // Every slot of the storage's inventory is scattered as item entities at the block's
            // position.
            class_1264.method_5451(world, pos, storage);
        }
        super.method_9536(state, world, pos, newState, moved);
    }
}
