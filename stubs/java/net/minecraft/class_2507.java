/* Stand-in for Minecraft 1.20.4's net.minecraft.nbt.NbtIo (intermediary class_2507): Minecraft's binary NBT, gzip-compressed for files. */
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class class_2507 {
    private class_2507() {
    }

    public static class_2487 method_30613(Path path, class_2505 tracker) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            return method_10629(input, tracker);
        }
    }

    public static class_2487 method_10629(InputStream stream, class_2505 tracker) throws IOException {
        // Leaves the given stream open; the game's version reads inside a try-with-resources and
        // closes it.
        DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)));
        return method_10625(input, tracker);
    }

    public static void method_30614(class_2487 compound, Path path) throws IOException {
        try (OutputStream output = Files.newOutputStream(path)) {
            method_10634(compound, output);
        }
    }

    public static void method_10634(class_2487 compound, OutputStream stream) throws IOException {
        DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)));
        method_10628(compound, output);
        output.close();
    }

    /** Reads a root compound with its (ignored) name. */
    public static class_2487 method_10625(DataInput input, class_2505 tracker) throws IOException {
        byte type = input.readByte();
        if (type != 10) throw new IOException("Root tag must be a named compound tag");
        input.readUTF();
        // Read failures reach the caller as IOException; the game wraps them in a crash exception
        // carrying a crash report.
        return (class_2487) readPayload(input, type, tracker);
    }

    /** Writes a root compound with an empty name. */
    public static void method_10628(class_2487 compound, DataOutput output) throws IOException {
        output.writeByte(10);
        output.writeUTF("");
        compound.method_10713(output);
    }

    /** Reads the payload of an element of the given type. */
    static class_2520 readPayload(DataInput input, byte type, class_2505 tracker) throws IOException {
        // Charges a flat 16 bytes per element, plus 2 per string character; the game charges
        // per-type amounts, so its size limit trips at other sizes.
        tracker.add(16);
        switch (type) {
            case 0: return class_2491.field_21033;
            case 1: return class_2481.method_23233(input.readByte());
            case 2: return class_2516.method_23254(input.readShort());
            case 3: return class_2497.method_23247(input.readInt());
            case 4: return class_2503.method_23251(input.readLong());
            case 5: return class_2494.method_23244(input.readFloat());
            case 6: return class_2489.method_23241(input.readDouble());
            case 7: {
                byte[] values = new byte[length(input, tracker, 1)];
                input.readFully(values);
                return new class_2479(values);
            }
            case 8: {
                String value = input.readUTF();
                tracker.add(2L * value.length());
                return class_2519.method_23256(value);
            }
            case 9: {
                tracker.pushStack();
                byte elementType = input.readByte();
                int size = length(input, tracker, 4);
                if (elementType == 0 && size > 0) throw new IOException("Missing type on ListTag");
                class_2499 list = new class_2499();
                for (int i = 0; i < size; i++) list.add(readPayload(input, elementType, tracker));
                tracker.popStack();
                return list;
            }
            case 10: {
                tracker.pushStack();
                class_2487 compound = new class_2487();
                byte entryType;
                while ((entryType = input.readByte()) != 0) {
                    String key = input.readUTF();
                    tracker.add(2L * key.length());
                    compound.method_10566(key, readPayload(input, entryType, tracker));
                }
                tracker.popStack();
                return compound;
            }
            case 11: {
                int[] values = new int[length(input, tracker, 4)];
                for (int i = 0; i < values.length; i++) values[i] = input.readInt();
                return new class_2495(values);
            }
            case 12: {
                long[] values = new long[length(input, tracker, 8)];
                for (int i = 0; i < values.length; i++) values[i] = input.readLong();
                return new class_2501(values);
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }

    private static int length(DataInput input, class_2505 tracker, int elementBytes) throws IOException {
        int length = input.readInt();
        if (length < 0) throw new IOException("Negative array length " + length);
        tracker.add((long) length * elementBytes);
        return length;
    }
}
