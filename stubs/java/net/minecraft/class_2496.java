/* Stand-in for Minecraft 1.20.4's net.minecraft.block.SpawnerBlock (intermediary class_2496); spawning is not simulated. */
package net.minecraft;

public class class_2496 extends class_2248 {
    public class_2496(class_4970.class_2251 settings) {
        super(settings);
    }
}
