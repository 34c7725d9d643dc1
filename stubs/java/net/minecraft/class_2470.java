/* Stand-in for Minecraft 1.20.4's net.minecraft.util.BlockRotation (intermediary class_2470). */
package net.minecraft;

public enum class_2470 {
    field_11467,
    field_11463,
    field_11464,
    field_11465;

    /** Turns a horizontal direction clockwise by this rotation; up and down stay. */
    public class_2350 method_10503(class_2350 direction) {
        if (direction.method_10164() != 0) return direction;
        return switch (this) {
            case field_11467 -> direction;
            case field_11463 -> direction.method_10170();
            case field_11464 -> direction.method_10153();
            case field_11465 -> direction.method_10160();
        };
    }
}
