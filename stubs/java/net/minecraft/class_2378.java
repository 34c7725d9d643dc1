/* Stand-in for Minecraft 1.20.4's net.minecraft.registry.Registry (intermediary class_2378). */
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public interface class_2378<T> extends Iterable<T> {
    class_5321<? extends class_2378<T>> method_30517();

    @Nullable
    class_2960 method_10221(T value);

    @Nullable
    T method_10223(@Nullable class_2960 id);

    boolean method_10250(class_2960 id);

    Set<class_2960> method_10235();

    Set<Map.Entry<class_5321<T>, T>> method_29722();

    int method_10206(@Nullable T value);

    @Nullable
    T method_10200(int rawId);

    class_6880<T> method_47983(T value);

    class_7225.class_7226<T> method_46771();

    /** Replaces every tag binding of this registry with the given one. */
    void method_40257(Map<class_6862<T>, List<class_6880<T>>> tags);

    Stream<T> method_10220();

    /**
     * Casts to class_2370, so other registries throw ClassCastException, while the game accepts
     * any mutable registry.
     */
    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        ((class_2370<V>) registry).add(class_5321.method_29179(registry.method_30517(), id), entry);
        return entry;
    }
}
