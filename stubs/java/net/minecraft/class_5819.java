/* Stand-in for Minecraft 1.20.4's net.minecraft.util.math.random.Random (intermediary class_5819), backed by java.util.Random. */
package net.minecraft;

public interface class_5819 {
    int method_43048(int bound);

    static class_5819 method_43047() {
        java.util.Random random = new java.util.Random();
        return random::nextInt;
    }
}
