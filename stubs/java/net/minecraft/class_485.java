/* Stand-in for Minecraft 1.20.4's net.minecraft.client.gui.screen.ingame.AbstractInventoryScreen (intermediary class_485). There are no status effects to draw. */
package net.minecraft;

public abstract class class_485<T extends class_1703> extends class_465<T> {
    public class_485(T handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
    }

    /** Draws the status effects beside the screen; the host's players have none. */
    private void method_2477(class_332 context, int mouseX, int mouseY) {
    }
}
