/* Stand-in for Minecraft 1.20.4's net.minecraft.fluid.Fluids (intermediary class_3612): the vanilla fluids the code names. */
package net.minecraft;

public final class class_3612 {
    public static final class_3611 field_15906 = class_2378.method_10230(class_7923.field_41173, new class_2960("empty"), new class_3611() {
        @Override
        public class_1792 method_15774() {
            return class_1802.field_8162;
        }
    });

    private class_3612() {
    }
}
