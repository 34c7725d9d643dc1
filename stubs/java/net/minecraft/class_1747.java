/* Stand-in for Minecraft 1.20.4's net.minecraft.item.BlockItem (intermediary class_1747). */
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1792.class_1793 settings) {
        super(settings);
        this.block = block;
    }

    public class_2248 method_7711() {
        return block;
    }

    /** A block item is named as its block: "block.namespace.path". */
    @Override
    public String method_7876() {
        return block.method_9539();
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        return method_7712(new class_1750(context));
    }

    /**
     * Places the block: its placement state, then the stack's BlockStateTag properties and
     * BlockEntityTag data, then onPlaced; a survival player uses up one item.
     */
    public class_1269 method_7712(class_1750 context) {
        if (!context.method_7716()) return class_1269.field_5814;
        class_2680 state = block.method_9605(context);
        class_1937 world = context.method_8045();
        class_2338 pos = context.method_8037();
        // Vanilla also refuses a state that would collide with an entity; only canPlaceAt is
        // checked here.
        if (state == null || !state.method_26184(world, pos) || !world.method_8652(pos, state, 11)) return class_1269.field_5814;
        class_1799 stack = context.method_8041();
        class_1657 player = context.method_8036();
        class_2680 placed = world.method_8320(pos);
        if (placed.method_27852(block)) {
            placed = placeFromNbt(pos, world, stack, placed);
            method_7714(world, player, pos, stack);
            block.method_9567(world, pos, placed, player, stack);
        }
        // Vanilla also plays the place sound, emits a game event and triggers the placed-block
        // criterion; not here.
        if (player == null || !player.method_31549().field_7477) stack.method_7934(1);
        return class_1269.method_29236(world.field_9236);
    }

    private class_2680 placeFromNbt(class_2338 pos, class_1937 world, class_1799 stack, class_2680 state) {
        class_2487 nbt = stack.method_7969();
        if (nbt == null || !nbt.method_10573("BlockStateTag", 10)) return state;
        class_2487 properties = nbt.method_10562("BlockStateTag");
        class_2680 result = state;
        for (String name : properties.method_10541()) {
            class_2769<?> property = block.method_9595().method_11663(name);
            if (property != null) result = with(result, property, properties.method_10558(name));
        }
        if (result != state) world.method_8652(pos, result, 2);
        return result;
    }

    private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> property, String value) {
        return property.method_11900(value).map(parsed -> state.method_11657(property, parsed)).orElse(state);
    }

    /** Merges the stack's BlockEntityTag into the placed block entity, on the server. */
    public static boolean method_7714(class_1937 world, @Nullable class_1657 player, class_2338 pos, class_1799 stack) {
        class_2487 nbt = stack.method_7969();
        if (world.field_9236 || nbt == null || !nbt.method_10573("BlockEntityTag", 10)) return false;
        // Vanilla skips block entities whose item data needs an operator unless the player is a
        // creative operator; not checked here.
        class_2586 blockEntity = world.method_8321(pos);
        if (blockEntity == null) return false;
        class_2487 data = blockEntity.method_38244();
        class_2487 before = data.method_10553();
        data.method_10543(nbt.method_10562("BlockEntityTag"));
        if (data.equals(before)) return false;
        blockEntity.method_11014(data);
        blockEntity.method_5431();
        return true;
    }
}
