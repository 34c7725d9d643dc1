/* Stand-in for Mojang DataFixerUpper's com.mojang.serialization.MapCodec: the type the code names; the stand-in host reads no data through codecs. */
package com.mojang.serialization;

import java.util.function.Supplier;

public interface MapCodec<A> {
    /** A codec that stands for the supplied value. */
    static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
        };
    }

    static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }
}
