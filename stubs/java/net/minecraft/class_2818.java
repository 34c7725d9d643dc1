/* Stand-in for Minecraft 1.20.4's net.minecraft.world.chunk.WorldChunk (intermediary class_2818): block states and block entities of one 16x16 column. */
package net.minecraft;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class class_2818 extends class_2791 {
    private final class_1937 world;
    private final Map<class_2338, class_2680> states = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();

    public class_2818(class_1937 world, class_1923 pos) {
        super(pos);
        this.world = world;
    }

    public class_1937 method_12200() {
        return world;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return states.getOrDefault(pos, class_2246.field_10124.method_9564());
    }

    @Nullable
    @Override
    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    /** Host: the block states other than air, by position, for the initial chunk data and saving. */
    public Map<class_2338, class_2680> getBlockStates() {
        return Collections.unmodifiableMap(states);
    }

    public Map<class_2338, class_2586> method_12214() {
        return blockEntities;
    }

    /**
     * Sets the state and returns the old one (null when nothing changed). The old block hears of
     * the change on the server; a block entity stays while its block stays, and is created for a
     * new block that provides one.
     */
    @Nullable
    public class_2680 method_12010(class_2338 pos, class_2680 state, boolean moved) {
        pos = pos.method_10062();
        class_2680 old = method_8320(pos);
        if (old == state) return null;
        if (state.method_26215()) states.remove(pos);
        else states.put(pos, state);
        if (!world.field_9236) {
            old.method_26204().method_9536(old, world, pos, state, moved);
        } else if (!old.method_27852(state.method_26204()) && old.method_31709()) {
            world.method_8544(pos);
        }
        if (!method_8320(pos).method_27852(state.method_26204())) return null;
        if (state.method_31709()) {
            class_2586 blockEntity = blockEntities.get(pos);
            if (blockEntity == null) {
                blockEntity = ((class_2343) state.method_26204()).method_10123(pos, state);
                if (blockEntity != null) method_12007(blockEntity);
            } else {
                blockEntity.method_31664(state);
            }
        }
        return old;
    }

    public void method_12007(class_2586 blockEntity) {
        blockEntity.method_31662(world);
        blockEntity.method_10996();
        class_2586 old = blockEntities.put(blockEntity.method_11016(), blockEntity);
        if (old != null && old != blockEntity) old.method_11012();
    }

    public void method_12041(class_2338 pos) {
        class_2586 blockEntity = blockEntities.remove(pos);
        if (blockEntity != null) blockEntity.method_11012();
    }
}
