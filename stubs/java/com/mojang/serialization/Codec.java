/* Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Codec: the type the code names; the stand-in host reads no data through codecs. */
package com.mojang.serialization;

public interface Codec<A> {
    /** A codec that stands for the one value. */
    static <A> Codec<A> unit(A value) {
        return new Codec<>() {
        };
    }
}
