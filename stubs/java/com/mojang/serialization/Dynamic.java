/* Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Dynamic: a value with the ops that read it. */
package com.mojang.serialization;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    @SuppressWarnings("unchecked")
    public <R> Dynamic<R> convert(DynamicOps<R> outOps) {
        return new Dynamic<>(outOps, outOps == (Object) ops ? (R) value : ops.convertTo(outOps, value));
    }
}
