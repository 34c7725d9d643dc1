/* Stand-in for Minecraft 1.20.4's net.minecraft.nbt.NbtHelper (intermediary class_2512): block states to and from NBT. */
package net.minecraft;

import java.util.Map;
import java.util.Optional;

public final class class_2512 {
    private class_2512() {
    }

    /** Reads {Name, Properties}; an unknown block is air and an unknown property or value is left at its default. */
    public static class_2680 method_10681(class_7871<class_2248> blockLookup, class_2487 nbt) {
        if (!nbt.method_10573("Name", 8)) return class_2246.field_10124.method_9564();
        // A Name that class_2960.method_12829 turns into null gives air here, whereas the game
        // builds the id with a constructor that throws on a bad one.
        class_2960 id = class_2960.method_12829(nbt.method_10558("Name"));
        Optional<class_6880.class_6883<class_2248>> entry = id == null ? Optional.empty()
                : blockLookup.method_46746(class_5321.method_29179(class_7924.field_41254, id));
        if (entry.isEmpty()) return class_2246.field_10124.method_9564();
        class_2248 block = entry.get().comp_349();
        class_2680 state = block.method_9564();
        if (nbt.method_10573("Properties", 10)) {
            class_2487 properties = nbt.method_10562("Properties");
            for (String key : properties.method_10541()) {
                class_2769<?> property = block.method_9595().method_11663(key);
                if (property != null) state = with(state, property, properties.method_10558(key));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> property, String value) {
        Optional<T> parsed = property.method_11900(value);
        return parsed.isPresent() ? state.method_11657(property, parsed.get()) : state;
    }

    public static class_2487 method_10686(class_2680 state) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("Name", class_7923.field_41175.method_10221(state.method_26204()).toString());
        Map<class_2769<?>, Comparable<?>> entries = state.method_11656();
        if (!entries.isEmpty()) {
            class_2487 properties = new class_2487();
            entries.forEach((property, value) -> properties.method_10582(property.method_11899(), name(property, value)));
            nbt.method_10566("Properties", properties);
        }
        return nbt;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(class_2769<T> property, Comparable<?> value) {
        return property.method_11901((T) value);
    }
}
