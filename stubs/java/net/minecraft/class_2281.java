/* Stand-in for Minecraft 1.20.4's net.minecraft.block.ChestBlock (intermediary class_2281). */
package net.minecraft;

import com.mojang.serialization.MapCodec;

public class class_2281 extends class_2237 {
    private static final MapCodec<class_2281> CODEC = method_54094(class_2281::new);

    /**
     * Placement keeps the inherited default state, so a chest never joins a neighbour into a
     * double chest as the game's does.
     */
    public class_2281(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9564().method_11657(class_2741.field_12506, class_2745.field_12569).method_11657(class_2741.field_12508, false));
    }

    @Override
    protected MapCodec<? extends class_2281> method_53969() {
        return CODEC;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(class_2741.field_12481, class_2741.field_12506, class_2741.field_12508);
    }

    @Override
    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11456;
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new class_2595(pos, state);
    }

    /** The side where the other half of a double chest stands. */
    public static class_2350 method_9758(class_2680 state) {
        class_2350 facing = state.method_11654(class_2741.field_12481);
        return state.method_11654(class_2741.field_12506) == class_2745.field_12574 ? facing.method_10170() : facing.method_10160();
    }
}
