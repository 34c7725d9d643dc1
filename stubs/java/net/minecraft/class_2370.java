/* Stand-in for Minecraft 1.20.4's net.minecraft.registry.SimpleRegistry (intermediary class_2370). */
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public class class_2370<T> implements class_2378<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
    /**
     * Looks values up by equals and hashCode, where the game's registry goes by identity, so two
     * equal values count as a duplicate here.
     */
    private final Map<T, class_6880.class_6883<T>> byValue = new HashMap<>();
    private final List<T> byRawId = new ArrayList<>();

    public class_2370(class_5321<? extends class_2378<T>> key) {
        this.key = key;
    }

    /** Adds an entry; an id or a value can be registered once. */
    public class_6880.class_6883<T> add(class_5321<T> entryKey, T value) {
        // Unlike the game's registry, this has no freezing or lifecycle, so entries can be added
        // at any time.
        class_2960 id = entryKey.method_29177();
        if (byId.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        class_6880.class_6883<T> reference = new class_6880.class_6883<>(entryKey, value);
        byId.put(id, reference);
        byValue.put(value, reference);
        byRawId.add(value);
        return reference;
    }

    @Override
    public class_5321<? extends class_2378<T>> method_30517() {
        return key;
    }

    @Nullable
    @Override
    public class_2960 method_10221(T value) {
        class_6880.class_6883<T> reference = byValue.get(value);
        return reference == null ? null : reference.method_40237().method_29177();
    }

    @Nullable
    @Override
    public T method_10223(@Nullable class_2960 id) {
        class_6880.class_6883<T> reference = id == null ? null : byId.get(id);
        return reference == null ? null : reference.comp_349();
    }

    @Override
    public boolean method_10250(class_2960 id) {
        return byId.containsKey(id);
    }

    @Override
    public Set<class_2960> method_10235() {
        return java.util.Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Set<Map.Entry<class_5321<T>, T>> method_29722() {
        Map<class_5321<T>, T> entries = new LinkedHashMap<>();
        byId.values().forEach(reference -> entries.put(reference.method_40237(), reference.comp_349()));
        return entries.entrySet();
    }

    @Override
    public int method_10206(@Nullable T value) {
        return byRawId.indexOf(value);
    }

    @Nullable
    @Override
    public T method_10200(int rawId) {
        return rawId >= 0 && rawId < byRawId.size() ? byRawId.get(rawId) : null;
    }

    @Override
    public class_6880<T> method_47983(T value) {
        class_6880.class_6883<T> reference = byValue.get(value);
        return reference != null ? reference : new class_6880.class_6881<>(value);
    }

    @Override
    public class_7225.class_7226<T> method_46771() {
        return entryKey -> Optional.ofNullable(byId.get(entryKey.method_29177()));
    }

    @Override
    public void method_40257(Map<class_6862<T>, List<class_6880<T>>> tags) {
        Map<class_6880.class_6883<T>, Set<class_6862<T>>> bound = new HashMap<>();
        tags.forEach((tag, entries) -> {
            for (class_6880<T> entry : entries) {
                class_6880.class_6883<T> reference = byValue.get(entry.comp_349());
                if (reference == null) throw new IllegalStateException("Can't bind " + tag + " to unregistered " + entry.comp_349());
                bound.computeIfAbsent(reference, r -> new HashSet<>()).add(tag);
            }
        });
        byId.values().forEach(reference -> reference.tags = Set.copyOf(bound.getOrDefault(reference, Set.of())));
    }

    @Override
    public Stream<T> method_10220() {
        return byRawId.stream();
    }

    @Override
    public Iterator<T> iterator() {
        return java.util.Collections.unmodifiableList(byRawId).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.method_29177() + "]";
    }
}
