/* Stand-in for Minecraft 1.20.4's net.minecraft.nbt.NbtByte (intermediary class_2481). */
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2481 extends class_2514 {
    private final byte value;

    private class_2481(byte value) {
        this.value = value;
    }

    /**
     * Makes a new instance on every call, while the game hands out one cached instance per byte
     * value.
     */
    public static class_2481 method_23233(byte value) {
        return new class_2481(value);
    }

    @Override
    public byte method_10711() {
        return 1;
    }

    @Override
    public Number method_10702() {
        return value;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeByte(value);
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
