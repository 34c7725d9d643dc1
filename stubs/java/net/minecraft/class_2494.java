/* Stand-in for Minecraft 1.20.4's net.minecraft.nbt.NbtFloat (intermediary class_2494). */
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2494 extends class_2514 {
    private final float value;

    private class_2494(float value) {
        this.value = value;
    }

    /**
     * Unlike Minecraft, which maps 0.0F and -0.0F to one shared zero tag, this stub makes a new
     * tag each time and keeps -0.0F.
     */
    public static class_2494 method_23244(float value) {
        return new class_2494(value);
    }

    @Override
    public byte method_10711() {
        return 5;
    }

    @Override
    public Number method_10702() {
        return value;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeFloat(value);
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
