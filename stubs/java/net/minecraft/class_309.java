/* Stand-in for Minecraft 1.20.4's net.minecraft.client.Keyboard (intermediary class_309). There is no window: the clipboard is a string held here, and so is whether Shift is held. */
package net.minecraft;

public class class_309 {
    private String clipboard = "";
    /** Host: whether Shift is held, which the host sets while a player holds it. */
    public boolean shiftDown;

    public String method_1460() {
        return clipboard;
    }

    public void method_1455(String clipboard) {
        this.clipboard = clipboard;
    }
}
