/* Stand-in for Minecraft 1.20.4's net.minecraft.nbt.NbtDouble (intermediary class_2489). */
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2489 extends class_2514 {
    private final double value;

    private class_2489(double value) {
        this.value = value;
    }

    /**
     * Unlike Minecraft, which maps 0.0 and -0.0 to one shared zero tag, this stub makes a new tag
     * each time and keeps -0.0.
     */
    public static class_2489 method_23241(double value) {
        return new class_2489(value);
    }

    @Override
    public byte method_10711() {
        return 6;
    }

    @Override
    public Number method_10702() {
        return value;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeDouble(value);
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
