/*
 * Defines the attacker block with three state properties: a horizontal FACING, ACTIVE and
 * RANGE_UPGRADED. They default to north, false and false. Placement sets FACING from the placer. A
 * player placer on the server claims ownership, and use on the server also claims an unowned
 * attacker before the access check decides between opening the screen and showing a denial. The
 * entity ticks only on the server, through serverTick. A real replacement in a server world first
 * forgets the chunk ticket and then drops the real contents.
 */
package ru.jalneren.compactstorage.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2746;
import net.minecraft.class_2753;
import net.minecraft.class_3218;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

import ru.jalneren.compactstorage.CompactStorageMod;

/**
 * The attacker hits mobs on its FACING side. ACTIVE mirrors the block entity's enabled flag, and
 * RANGE_UPGRADED comes from the item's BlockStateTag, so its name must stay "range_upgraded".
 */
public final class MechanicalAttackerBlock extends class_2237 {
    public static final MapCodec<MechanicalAttackerBlock> CODEC = method_54094(MechanicalAttackerBlock::new);
    /**
     * The shared horizontal facing property is reused, so only the four horizontal directions are
     * valid values.
     */
    public static final class_2753 FACING = class_2741.field_12481;
    public static final class_2746 ACTIVE = class_2746.method_11825("active");
    /**
     * The string is the key read from the item's block state tag; if it is renamed, the upgraded
     * flag no longer reaches placed blocks.
     */
    public static final class_2746 RANGE_UPGRADED = class_2746.method_11825("range_upgraded");

    public MechanicalAttackerBlock(class_4970.class_2251 settings) {
        super(settings);
        // The defaults are north, idle and not upgraded. Placement overrides FACING, and the item
        // tag may override RANGE_UPGRADED.
        method_9590(method_9564().method_11657(FACING, class_2350.field_11043)
                .method_11657(ACTIVE, false)
                .method_11657(RANGE_UPGRADED, false));
    }

    @Override
    public MapCodec<MechanicalAttackerBlock> method_53969() {
        return CODEC;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // All three properties must be listed here, or setting any of them on a state fails.
        builder.method_11667(FACING, ACTIVE, RANGE_UPGRADED);
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        // The attack side faces away from the placing player.
        return method_9564().method_11657(FACING, context.method_8042());
    }

    @Override
    public class_2464 method_9604(class_2680 state) {
        // The block draws its model instead of leaving rendering to the base class.
        return class_2464.field_11458;
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new MechanicalAttackerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
        // The client gets no ticker. On the server, serverTick is returned only for the attacker's
        // own block entity type.
        return world.field_9236 ? null : method_31618(type, CompactStorageMod.MECHANICAL_ATTACKER_BLOCK_ENTITY, MechanicalAttackerBlockEntity::serverTick);
    }

    @Override
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
        super.method_9567(world, pos, state, placer, stack);
        // Only a player placer qualifies. Other living placers, or a missing attacker entity,
        // leave ownership to the first player who uses the block.
        if (!world.field_9236 && placer instanceof class_1657 player
                && world.method_8321(pos) instanceof MechanicalAttackerBlockEntity attacker) {
            attacker.claimOwnerIfAbsent(player);
        }
    }

    @Override
    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        if (world.field_9236) {
            return class_1269.field_5812;
        }
        if (world.method_8321(pos) instanceof MechanicalAttackerBlockEntity attacker) {
            // As on breaking, an unowned attacker goes to the first player who uses it.
            attacker.claimOwnerIfAbsent(player);
            // Access is checked after the claim, so a player who has just claimed the attacker is
            // tested as its new owner.
            if (attacker.canAccess(player)) {
                player.method_17355(attacker);
            } else {
                // The attacker uses its own denial key, separate from the message the storage
                // blocks share.
                player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.attacker_access_denied"), true);
            }
        }
        // The use is consumed on the server, whether or not an attacker entity was found.
        return class_1269.field_21466;
    }

    @Override
    public void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        // The block entity toggles ACTIVE through a state change, which must neither drop the
        // weapon nor release the chunk tickets. Ghost filters are never dropped.
        if (!state.method_27852(newState.method_26204()) && world instanceof class_3218 serverWorld
                && world.method_8321(pos) instanceof MechanicalAttackerBlockEntity attacker) {
            // This cleanup runs before super, while the block entity still exists at the position.
            attacker.forgetChunkTicket();
            // This call needs the server world, which is why the condition above pattern-matches
            // it; on the client nothing is dropped.
            attacker.dropRealContents(serverWorld);
        }
        super.method_9536(state, world, pos, newState, moved);
    }
}
