/* Stand-in for Minecraft 1.20.4's net.minecraft.nbt.NbtOps (intermediary class_2509). */
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509();

    protected class_2509() {
    }

    /** NBT is the only data format of the stand-in, so only NBT output is supported. */
    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, class_2520 input) {
        if (outOps != (Object) this) throw new UnsupportedOperationException("No conversion from NBT to " + outOps);
        return (U) input.method_10707();
    }
}
