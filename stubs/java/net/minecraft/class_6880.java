/* Stand-in for Minecraft 1.20.4's net.minecraft.registry.entry.RegistryEntry (intermediary class_6880). */
package net.minecraft;

import java.util.Set;
import java.util.stream.Stream;

public interface class_6880<T> {
    T comp_349();

    Stream<class_6862<T>> method_40228();

    default boolean method_40220(class_6862<T> tag) {
        return method_40228().anyMatch(tag::equals);
    }

    /** A value not held by a registry: no key, no tags. */
    record class_6881<T>(T comp_349) implements class_6880<T> {
        @Override
        public Stream<class_6862<T>> method_40228() {
            return Stream.empty();
        }
    }

    /** A registered value with its key and the tags bound to it. */
    class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;
        Set<class_6862<T>> tags = Set.of();

        class_6883(class_5321<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public class_5321<T> method_40237() {
            return key;
        }

        @Override
        public T comp_349() {
            return value;
        }

        @Override
        public Stream<class_6862<T>> method_40228() {
            return tags.stream();
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
