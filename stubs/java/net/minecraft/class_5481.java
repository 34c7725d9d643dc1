/* Stand-in for Minecraft 1.20.4's net.minecraft.text.OrderedText (intermediary class_5481): text as a sequence of styled code points. */
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    boolean method_30065(class_5224 visitor);

    static class_5481 method_30747(String text, class_2583 style) {
        return visitor -> {
            for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
                if (!visitor.accept(i, style, text.codePointAt(i))) return false;
            }
            return true;
        };
    }
}
