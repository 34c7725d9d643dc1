/* Stand-in for Minecraft 1.20.4's net.minecraft.screen.ScreenHandlerSyncHandler (intermediary class_5916): where a server handler sends its changes. */
package net.minecraft;

public interface class_5916 {
    void updateSlot(class_1703 handler, int slot, class_1799 stack);

    void updateCursorStack(class_1703 handler, class_1799 stack);

    void updateProperty(class_1703 handler, int property, int value);
}
