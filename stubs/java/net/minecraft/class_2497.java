/* Stand-in for Minecraft 1.20.4's net.minecraft.nbt.NbtInt (intermediary class_2497). */
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2497 extends class_2514 {
    private final int value;

    private class_2497(int value) {
        this.value = value;
    }

    /**
     * Makes a new instance on every call, while the game reuses cached instances for small values.
     */
    public static class_2497 method_23247(int value) {
        return new class_2497(value);
    }

    @Override
    public byte method_10711() {
        return 3;
    }

    @Override
    public Number method_10702() {
        return value;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeInt(value);
    }

    @Override
    public String toString() {
        return value + "";
    }
}
