package ru.jalneren.compactstorage.block;

import java.util.Objects;

import net.minecraft.class_1799;

/**
 * Identifies a stored resource by its item and NBT; the count is ignored, so keys made from stacks
 * of any size are equal. The key keeps a one-item copy, so later changes to the stack it was made
 * from do not change it.
 */
public final class StackKey {
    private final class_1799 stack;
    private final int hash;

    public StackKey(class_1799 stack) {
        this.stack = stack.method_46651(1);
        this.hash = Objects.hash(this.stack.method_7909(), this.stack.method_7969());
    }

    // Returns a fresh one-item copy, so callers may change it freely.
    public class_1799 displayStack() {
        return stack.method_7972();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof StackKey key && class_1799.method_31577(stack, key.stack);
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
