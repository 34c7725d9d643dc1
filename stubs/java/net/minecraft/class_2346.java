/* Stand-in for Minecraft 1.20.4's net.minecraft.block.FallingBlock (intermediary class_2346). */
package net.minecraft;

public abstract class class_2346 extends class_2248 {
    public class_2346(class_4970.class_2251 settings) {
        super(settings);
    }

    /** No fluids or fire are simulated, so only air lets a block fall through. */
    public static boolean method_10128(class_2680 state) {
        return state.method_26215();
    }
}
