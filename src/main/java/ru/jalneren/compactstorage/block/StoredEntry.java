/*
 * Immutable pairing of an item stack with a long count.
 */
package ru.jalneren.compactstorage.block;

import net.minecraft.class_1799;

public record StoredEntry(class_1799 stack, long count) {
}
