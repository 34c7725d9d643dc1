/* Stand-in for Minecraft 1.20.4's net.minecraft.server.world.ChunkTicketType (intermediary class_3230). */
package net.minecraft;

import java.util.Comparator;

/**
 * Unlike vanilla, the type keeps no expiry in ticks.
 */
public class class_3230<T> {
    private final String name;
    private final Comparator<T> argumentComparator;

    protected class_3230(String name, Comparator<T> argumentComparator) {
        this.name = name;
        this.argumentComparator = argumentComparator;
    }

    public static <T> class_3230<T> method_14291(String name, Comparator<T> argumentComparator) {
        return new class_3230<>(name, argumentComparator);
    }

    public Comparator<T> method_14292() {
        return argumentComparator;
    }

    @Override
    public String toString() {
        return name;
    }
}
