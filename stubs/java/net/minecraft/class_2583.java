/* Stand-in for Minecraft 1.20.4's net.minecraft.text.Style (intermediary class_2583): the colour of a text. */
package net.minecraft;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null);
    @Nullable
    private final class_124 color;

    private class_2583(@Nullable class_124 color) {
        this.color = color;
    }

    @Nullable
    class_124 color() {
        return color;
    }

    public class_2583 method_10977(class_124 formatting) {
        // Any formatting, bold too, replaces the whole style here, whereas the game merges
        // formatting in.
        return new class_2583(formatting);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2583 style && style.color == color;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(color);
    }
}
