/* Stand-in for Minecraft 1.20.4's net.minecraft.nbt.NbtCompound (intermediary class_2487). */
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class class_2487 implements class_2520 {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    private final Map<String, class_2520> entries;

    public class_2487() {
        // Entries keep insertion order here, so writing and iteration follow the order of puts;
        // the game's NbtCompound uses a HashMap, whose order carries no such promise.
        this(new LinkedHashMap<>());
    }

    private class_2487(Map<String, class_2520> entries) {
        this.entries = entries;
    }

    @Override
    public byte method_10711() {
        return 10;
    }

    public class_2487 method_10553() {
        Map<String, class_2520> copy = new LinkedHashMap<>();
        entries.forEach((key, value) -> copy.put(key, value.method_10707()));
        return new class_2487(copy);
    }

    @Override
    public class_2520 method_10707() {
        return method_10553();
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        for (Map.Entry<String, class_2520> entry : entries.entrySet()) {
            output.writeByte(entry.getValue().method_10711());
            output.writeUTF(entry.getKey());
            entry.getValue().method_10713(output);
        }
        output.writeByte(0);
    }

    public Set<String> method_10541() {
        return entries.keySet();
    }

    public int method_10546() {
        return entries.size();
    }

    public boolean method_33133() {
        return entries.isEmpty();
    }

    @Nullable
    public class_2520 method_10566(String key, class_2520 element) {
        if (element == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return entries.put(key, element);
    }

    /** Copies the other compound's entries into this one, merging nested compounds. */
    public class_2487 method_10543(class_2487 other) {
        for (Map.Entry<String, class_2520> entry : other.entries.entrySet()) {
            if (entry.getValue() instanceof class_2487 nested && entries.get(entry.getKey()) instanceof class_2487 own) {
                own.method_10543(nested);
            } else {
                entries.put(entry.getKey(), entry.getValue().method_10707());
            }
        }
        return this;
    }

    public byte method_10540(String key) {
        class_2520 element = entries.get(key);
        return element == null ? 0 : element.method_10711();
    }

    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    /** Type 99 accepts any number. */
    public boolean method_10573(String key, int type) {
        int actual = method_10540(key);
        return actual == type || type == 99 && actual >= 1 && actual <= 6;
    }

    public void method_10551(String key) {
        entries.remove(key);
    }

    public void method_10567(String key, byte value) {
        entries.put(key, class_2481.method_23233(value));
    }

    public void method_10569(String key, int value) {
        entries.put(key, class_2497.method_23247(value));
    }

    public void method_10544(String key, long value) {
        entries.put(key, class_2503.method_23251(value));
    }

    public void method_10556(String key, boolean value) {
        entries.put(key, class_2481.method_23233((byte) (value ? 1 : 0)));
    }

    public void method_10582(String key, String value) {
        entries.put(key, class_2519.method_23256(value));
    }

    public void method_10539(String key, int[] value) {
        entries.put(key, new class_2495(value));
    }

    public void method_10564(String key, long[] value) {
        entries.put(key, new class_2501(value));
    }

    /** A UUID is stored as an int array of four ints, most significant first. */
    public void method_25927(String key, UUID value) {
        long most = value.getMostSignificantBits(), least = value.getLeastSignificantBits();
        method_10539(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public boolean method_25928(String key) {
        return entries.get(key) instanceof class_2495 array && array.method_10588().length == 4;
    }

    public UUID method_25926(String key) {
        int[] ints = method_10561(key);
        if (ints.length != 4) throw new IllegalArgumentException("Could not read UUID. Expected int-array length of 4, got " + ints.length + ".");
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    private class_2514 number(String key) {
        return entries.get(key) instanceof class_2514 number ? number : class_2481.method_23233((byte) 0);
    }

    public byte method_10571(String key) {
        return number(key).method_10698();
    }

    public short method_10568(String key) {
        return number(key).method_10696();
    }

    public int method_10550(String key) {
        return number(key).method_10701();
    }

    public long method_10537(String key) {
        return number(key).method_10699();
    }

    public boolean method_10577(String key) {
        return number(key).method_10698() != 0;
    }

    public String method_10558(String key) {
        return entries.get(key) instanceof class_2519 string ? string.method_10714() : "";
    }

    public byte[] method_10547(String key) {
        return entries.get(key) instanceof class_2479 array ? array.method_10521() : new byte[0];
    }

    public int[] method_10561(String key) {
        return entries.get(key) instanceof class_2495 array ? array.method_10588() : new int[0];
    }

    public long[] method_10565(String key) {
        return entries.get(key) instanceof class_2501 array ? array.method_10615() : new long[0];
    }

    /** The compound under the key (the live one), or a new empty compound. */
    public class_2487 method_10562(String key) {
        return entries.get(key) instanceof class_2487 compound ? compound : new class_2487();
    }

    /** The list under the key if it holds the given element type (or is empty), else a new empty list. */
    public class_2499 method_10554(String key, int type) {
        if (entries.get(key) instanceof class_2499 list && (list.isEmpty() || list.method_10601() == type)) return list;
        return new class_2499();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 other && other.entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{");
        // Prints keys in insertion order; the game's string form of a compound sorts the keys
        // first, so the two can differ for the same content.
        for (Map.Entry<String, class_2520> entry : entries.entrySet()) {
            if (builder.length() > 1) builder.append(',');
            String key = entry.getKey();
            builder.append(SIMPLE_KEY.matcher(key).matches() ? key : class_2519.method_10706(key)).append(':').append(entry.getValue());
        }
        return builder.append('}').toString();
    }
}
