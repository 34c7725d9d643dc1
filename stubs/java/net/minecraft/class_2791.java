/* Stand-in for Minecraft 1.20.4's net.minecraft.world.chunk.Chunk (intermediary class_2791). */
package net.minecraft;

public abstract class class_2791 implements class_1922 {
    protected final class_1923 field_34538;

    protected class_2791(class_1923 pos) {
        this.field_34538 = pos;
    }

    public class_1923 method_12004() {
        return field_34538;
    }
}
