/* Stand-in for Minecraft 1.20.4's net.minecraft.util.ItemScatterer (intermediary class_1264): drops stacks as item entities at the block. */
package net.minecraft;

public class class_1264 {
    public static void method_5451(class_1937 world, class_2338 pos, class_1263 inventory) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            method_5449(world, pos.method_10263(), pos.method_10264(), pos.method_10260(), inventory.method_5438(slot));
        }
    }

    /** No motion is simulated: the stack lands as one item entity in the middle of the block. */
    public static void method_5449(class_1937 world, double x, double y, double z, class_1799 stack) {
        if (stack.method_7960()) return;
        world.method_8649(new class_1542(world, x + 0.5, y + 0.5, z + 0.5, stack.method_7972()));
        stack.method_7939(0);
    }
}
