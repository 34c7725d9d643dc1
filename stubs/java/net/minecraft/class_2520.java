/* Stand-in for Minecraft 1.20.4's net.minecraft.nbt.NbtElement (intermediary class_2520). */
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public interface class_2520 {
    /** The binary type id: 0 end, 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte array, 8 string, 9 list, 10 compound, 11 int array, 12 long array. */
    byte method_10711();

    class_2520 method_10707();

    /** The SNBT form; a string element gives its plain value. */
    default String method_10714() {
        return toString();
    }

    /** Writes the payload, without type id or name. */
    void method_10713(DataOutput output) throws IOException;
}
