/* Stand-in for Minecraft 1.20.4's net.minecraft.screen.Property (intermediary class_3915): one int a screen handler keeps in step with the client. */
package net.minecraft;

public abstract class class_3915 {
    public static class_3915 method_17406(class_3913 delegate, int index) {
        return new class_3915() {
            @Override
            public int method_17407() {
                return delegate.method_17390(index);
            }

            @Override
            public void method_17404(int value) {
                delegate.method_17391(index, value);
            }
        };
    }

    public abstract int method_17407();

    public abstract void method_17404(int value);
}
