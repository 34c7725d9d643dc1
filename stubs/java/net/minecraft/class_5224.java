/* Stand-in for Minecraft 1.20.4's net.minecraft.text.CharacterVisitor (intermediary class_5224). */
package net.minecraft;

@FunctionalInterface
public interface class_5224 {
    /** Returns false to stop the visit. */
    boolean accept(int index, class_2583 style, int codePoint);
}
