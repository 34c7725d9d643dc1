/* Stand-in for Minecraft 1.20.4's net.minecraft.nbt.NbtShort (intermediary class_2516). */
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2516 extends class_2514 {
    private final short value;

    private class_2516(short value) {
        this.value = value;
    }

    /**
     * Always allocates, whereas the game caches values from -128 to 1024.
     */
    public static class_2516 method_23254(short value) {
        return new class_2516(value);
    }

    @Override
    public byte method_10711() {
        return 2;
    }

    @Override
    public Number method_10702() {
        return value;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeShort(value);
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
