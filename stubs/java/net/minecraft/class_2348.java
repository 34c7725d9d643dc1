/* Stand-in for Minecraft 1.20.4's net.minecraft.registry.SimpleDefaultedRegistry (intermediary class_2348): unknown ids and values answer with the default entry. */
package net.minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Raw-id lookups aren't defaulted: -1 or null here, the default entry in the game.
 */
public class class_2348<T> extends class_2370<T> implements class_7922<T> {
    private final class_2960 defaultId;

    public class_2348(String defaultId, class_5321<? extends class_2378<T>> key) {
        super(key);
        this.defaultId = new class_2960(defaultId);
    }

    @Override
    public class_2960 method_10137() {
        return defaultId;
    }

    @Override
    public class_2960 method_10221(T value) {
        class_2960 id = super.method_10221(value);
        return id == null ? defaultId : id;
    }

    @Override
    public T method_10223(@Nullable class_2960 id) {
        T value = super.method_10223(id);
        return value == null ? super.method_10223(defaultId) : value;
    }
}
