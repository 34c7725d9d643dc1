/* Stand-in for Minecraft 1.20.4's net.minecraft.client.util.math.MatrixStack (intermediary class_4587). There is no renderer: it keeps only the push/pop depth, and transforms do nothing. */
package net.minecraft;

public class class_4587 {
    private int depth;

    public void method_22903() {
        depth++;
    }

    public void method_22909() {
        if (depth == 0) throw new IllegalStateException("Matrix stack is empty");
        depth--;
    }

    public void method_22904(double x, double y, double z) {
    }

    public void method_46416(float x, float y, float z) {
    }

    public void method_22905(float x, float y, float z) {
    }
}
