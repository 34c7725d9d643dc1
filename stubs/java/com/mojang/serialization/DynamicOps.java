/* Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DynamicOps: one way of holding serialized data. */
package com.mojang.serialization;

public interface DynamicOps<T> {
    /** Turns a value of this format into the other format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
