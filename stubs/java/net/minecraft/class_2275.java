/* Stand-in for Minecraft 1.20.4's net.minecraft.block.AbstractCauldronBlock (intermediary class_2275). */
package net.minecraft;

public abstract class class_2275 extends class_2248 {
    public class_2275(class_4970.class_2251 settings) {
        super(settings);
    }
}
