/* Stand-in for Minecraft 1.20.4's net.minecraft.fluid.FluidState (intermediary class_3610): a fluid with no properties. */
package net.minecraft;

public final class class_3610 {
    private final class_3611 fluid;

    class_3610(class_3611 fluid) {
        this.fluid = fluid;
    }

    public boolean method_15769() {
        return fluid == class_3612.field_15906;
    }
}
