/* Stand-in for Minecraft 1.20.4's net.minecraft.block.Block (intermediary class_2248). */
package net.minecraft;

import com.mojang.serialization.MapCodec;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class class_2248 extends class_4970 implements class_1935 {
    private static final MapCodec<class_2248> CODEC = method_54094(class_2248::new);
    private static final Map<class_2680, Integer> STATE_IDS = new IdentityHashMap<>();

    protected final class_2689<class_2248, class_2680> field_10647;
    private class_2680 defaultState;

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
        class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>(this);
        method_9515(builder);
        this.field_10647 = builder.method_11668(class_2680::new);
        method_9590(field_10647.method_11664());
        for (class_2680 state : field_10647.method_11662()) {
            STATE_IDS.put(state, STATE_IDS.size());
        }
    }

    /**
     * Ids number the states of every block constructed, in construction order, whether or not the
     * block is registered, while the game numbers them by walking the block registry.
     */
    public static int method_9507(@Nullable class_2680 state) {
        return state == null ? 0 : STATE_IDS.getOrDefault(state, 0);
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
    }

    public class_2689<class_2248, class_2680> method_9595() {
        return field_10647;
    }

    protected final void method_9590(class_2680 state) {
        this.defaultState = state;
    }

    public final class_2680 method_9564() {
        return defaultState;
    }

    @Nullable
    public class_2680 method_9605(class_1750 context) {
        return method_9564();
    }

    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
    }

    @Override
    public class_1792 method_8389() {
        return class_1792.method_7867(this);
    }

    public String method_9539() {
        class_2960 id = class_7923.field_41175.method_10221(this);
        return "block." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }

    public class_5250 method_9518() {
        return class_2561.method_43471(method_9539());
    }

    /** Loot is not simulated: a broken block drops one of its own item. */
    public static List<class_1799> method_9609(class_2680 state, class_3218 world, class_2338 pos,
            @Nullable class_2586 blockEntity, @Nullable class_1297 entity, class_1799 tool) {
        class_1792 item = state.method_26204().method_8389();
        return item == class_1802.field_8162 ? List.of() : List.of(new class_1799(item));
    }

    @Override
    public String toString() {
        return "Block{" + class_7923.field_41175.method_10221(this) + "}";
    }
}
