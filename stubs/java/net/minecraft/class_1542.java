/* Stand-in for Minecraft 1.20.4's net.minecraft.entity.ItemEntity (intermediary class_1542). */
package net.minecraft;

public class class_1542 extends class_1297 {
    private class_1799 stack;

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        super(world);
        this.width = 0.25F;
        this.height = 0.25F;
        method_5814(x, y, z);
        this.stack = stack;
    }

    public class_1799 method_6983() {
        return stack;
    }

    public void method_6979(class_1799 stack) {
        this.stack = stack;
    }

    /**
     * An emptied stack reads as dead here at once; Minecraft discards it on its next tick.
     */
    @Override
    public boolean method_5805() {
        return super.method_5805() && !stack.method_7960();
    }
}
