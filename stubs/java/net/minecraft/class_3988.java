/* Stand-in for Minecraft 1.20.4's net.minecraft.entity.passive.MerchantEntity (intermediary class_3988). */
package net.minecraft;

public abstract class class_3988 extends class_1308 {
    protected class_3988(class_1937 world) {
        super(world);
    }
}
