/* Stand-in for Minecraft 1.20.4's net.minecraft.block.entity.BlockEntityType (intermediary class_2591). */
package net.minecraft;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class class_2591<T extends class_2586> {
    public static final class_2591<class_2595> field_11914 = register("chest", class_2595::new);
    public static final class_2591<class_2587> field_11910 = register("bed", class_2587::new);

    private final class_5559<? extends T> factory;
    private final Set<class_2248> blocks;

    /** type: the data fixer's type of the saved data; data fixing is not simulated. */
    public class_2591(class_5559<? extends T> factory, Set<class_2248> blocks, @Nullable Object type) {
        this.factory = factory;
        this.blocks = blocks;
    }

    private static <T extends class_2586> class_2591<T> register(String id, class_5559<? extends T> factory) {
        // No blocks are given, so method_20526 is false for every state, unlike the game's chest
        // and bed types.
        return class_2378.method_10230(class_7923.field_41181, new class_2960("minecraft", id), new class_2591<>(factory, Set.of(), null));
    }

    public boolean method_20526(class_2680 state) {
        return blocks.contains(state.method_26204());
    }

    @FunctionalInterface
    public interface class_5559<T extends class_2586> {
        T create(class_2338 pos, class_2680 state);
    }
}
