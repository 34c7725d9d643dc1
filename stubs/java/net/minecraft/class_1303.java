/* Stand-in for Minecraft 1.20.4's net.minecraft.entity.ExperienceOrbEntity (intermediary class_1303). */
package net.minecraft;

public class class_1303 extends class_1297 {
    private final int amount;

    /**
     * Unlike Minecraft, the orb gets no random yaw or starting velocity here.
     */
    public class_1303(class_1937 world, double x, double y, double z, int amount) {
        super(world);
        this.width = 0.5F;
        this.height = 0.5F;
        method_5814(x, y, z);
        this.amount = amount;
    }

    public int method_5919() {
        return amount;
    }
}
