/* Stand-in for Minecraft 1.20.4's net.minecraft.entity.mob.MobEntity (intermediary class_1308). */
package net.minecraft;

public abstract class class_1308 extends class_1309 {
    protected int field_6194;

    protected class_1308(class_1937 world) {
        super(world);
    }

    @Override
    protected int method_6110() {
        return field_6194;
    }

    /** Despawning is not simulated. */
    public void method_5982() {
    }
}
