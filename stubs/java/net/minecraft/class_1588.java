/* Stand-in for Minecraft 1.20.4's net.minecraft.entity.mob.HostileEntity (intermediary class_1588). */
package net.minecraft;

public abstract class class_1588 extends class_1308 {
    protected class_1588(class_1937 world) {
        super(world);
        this.field_6194 = 5;
    }
}
