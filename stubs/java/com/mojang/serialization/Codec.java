/* Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Codec: reads a value from the JSON of a data file (the stand-in host reads its data as JSON only). */
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface Codec<A> {
    /** The value the JSON stands for. */
    A parse(JsonElement input);

    /** A codec that stands for the one value, whatever the JSON holds. */
    static <A> Codec<A> unit(A value) {
        return input -> value;
    }
}
