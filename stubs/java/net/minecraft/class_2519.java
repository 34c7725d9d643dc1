/* Stand-in for Minecraft 1.20.4's net.minecraft.nbt.NbtString (intermediary class_2519). */
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2519 implements class_2520 {
    private final String value;

    private class_2519(String value) {
        this.value = value;
    }

    public static class_2519 method_23256(String value) {
        return new class_2519(value);
    }

    @Override
    public byte method_10711() {
        return 8;
    }

    @Override
    public class_2520 method_10707() {
        return this;
    }

    @Override
    public String method_10714() {
        return value;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeUTF(value);
    }

    /** Quotes the value for SNBT, escaping backslashes and the quote. */
    public static String method_10706(String value) {
        // Always wraps in double quotes, whereas the game uses single quotes when a double quote
        // comes before any single quote.
        StringBuilder builder = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '"') builder.append('\\');
            builder.append(c);
        }
        return builder.append('"').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2519 s && s.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return method_10706(value);
    }
}
