/* Stand-in for Minecraft 1.20.4's net.minecraft.nbt.AbstractNbtNumber (intermediary class_2514). */
package net.minecraft;

public abstract class class_2514 implements class_2520 {
    public abstract Number method_10702();

    public long method_10699() {
        return method_10702().longValue();
    }

    public int method_10701() {
        return method_10702().intValue();
    }

    public short method_10696() {
        return method_10702().shortValue();
    }

    public byte method_10698() {
        return method_10702().byteValue();
    }

    /** Numbers are immutable, so a copy is the element itself. */
    @Override
    public class_2520 method_10707() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Boxed equals makes NaN equal NaN and -0.0 differ from 0.0, unlike Minecraft's float and
        // double tags, which compare values with ==.
        return o != null && o.getClass() == getClass() && ((class_2514) o).method_10702().equals(method_10702());
    }

    @Override
    public int hashCode() {
        return method_10702().hashCode();
    }
}
