/* Stand-in for Minecraft 1.20.4's net.minecraft.fluid.Fluid (intermediary class_3611). */
package net.minecraft;

public abstract class class_3611 {
    /**
     * Unlike the game, each fluid here has one state.
     */
    private final class_3610 defaultState = new class_3610(this);

    public abstract class_1792 method_15774();

    public class_3610 method_15785() {
        return defaultState;
    }

    @Override
    public String toString() {
        return String.valueOf(class_7923.field_41173.method_10221(this));
    }
}
