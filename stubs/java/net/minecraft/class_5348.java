/* Stand-in for Minecraft 1.20.4's net.minecraft.text.StringVisitable (intermediary class_5348). */
package net.minecraft;

public interface class_5348 {
    /** The plain text, without formatting. */
    String getString();
}
