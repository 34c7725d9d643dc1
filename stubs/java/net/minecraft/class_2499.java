/* Stand-in for Minecraft 1.20.4's net.minecraft.nbt.NbtList (intermediary class_2499). */
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list whose elements all have one type, fixed by the first element added. */
public class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> values = new ArrayList<>();
    private byte type;

    @Override
    public byte method_10711() {
        return 9;
    }

    /** The type id of the elements, 0 while the list is empty. */
    public int method_10601() {
        return type;
    }

    @Override
    public class_2499 method_10707() {
        class_2499 copy = new class_2499();
        for (class_2520 value : values) copy.add(value.method_10707());
        return copy;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeByte(values.isEmpty() ? 0 : type);
        output.writeInt(values.size());
        for (class_2520 value : values) value.method_10713(output);
    }

    private void check(class_2520 element) {
        byte elementType = element.method_10711();
        if (elementType == 0) throw new UnsupportedOperationException("Can't add an end tag to a list");
        if (values.isEmpty()) {
            type = elementType;
        } else if (type != elementType) {
            throw new UnsupportedOperationException("Trying to add tag of type " + elementType + " to list of " + type);
        }
    }

    @Override
    public class_2520 get(int index) {
        return values.get(index);
    }

    @Override
    public class_2520 set(int index, class_2520 element) {
        // With one element, any type is accepted and retypes the list, even an end tag; the game
        // rejects a type other than the list's.
        if (values.size() == 1) type = element.method_10711(); else check(element);
        return values.set(index, element);
    }

    @Override
    public void add(int index, class_2520 element) {
        check(element);
        values.add(index, element);
    }

    @Override
    public class_2520 remove(int index) {
        // Keeps the type after the last removal, so method_10601 can be nonzero when empty; the
        // game resets it to 0.
        return values.remove(index);
    }

    @Override
    public int size() {
        return values.size();
    }

    public class_2487 method_10602(int index) {
        return index >= 0 && index < values.size() && values.get(index) instanceof class_2487 compound ? compound : new class_2487();
    }

    public int method_10600(int index) {
        return index >= 0 && index < values.size() && values.get(index) instanceof class_2497 value ? value.method_10701() : 0;
    }

    public String method_10608(int index) {
        if (index < 0 || index >= values.size()) return "";
        class_2520 element = values.get(index);
        return element instanceof class_2519 ? element.method_10714() : element.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2499 other && other.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) builder.append(i == 0 ? "" : ",").append(values.get(i));
        return builder.append(']').toString();
    }
}
