/* Stand-in for Minecraft 1.20.4's net.minecraft.client.gui.DrawContext (intermediary class_332). There is no renderer: drawing records the strings drawn (texts, tooltips, item counts) in order; fills, items and scissors do nothing. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final class_310 client;
    private final class_4587 matrices = new class_4587();
    private final List<String> drawnStrings = new ArrayList<>();

    public class_332(class_310 client) {
        this.client = client;
    }

    /** The strings drawn so far, in drawing order. */
    public List<String> drawnStrings() {
        return drawnStrings;
    }

    public class_4587 method_51448() {
        return matrices;
    }

    /**
     * Does nothing here, whereas vanilla's draw() flushes the buffered vertices to the screen.
     */
    public void method_51452() {
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
    }

    public void method_44380() {
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_51427(class_1799 stack, int x, int y) {
    }

    /** Draws the stack's count over its slot when it is not 1, as vanilla does. */
    public void method_51431(class_327 textRenderer, class_1799 stack, int x, int y) {
        // Only the count is drawn; vanilla also draws the durability bar and the cooldown overlay.
        if (!stack.method_7960() && stack.method_7947() != 1) {
            method_51433(textRenderer, String.valueOf(stack.method_7947()), x + 19 - 2 - textRenderer.method_1727(String.valueOf(stack.method_7947())), y + 9, 0xFFFFFF, true);
        }
    }

    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        drawnStrings.add(text);
        return x + textRenderer.method_1727(text) + (shadow ? 1 : 0);
    }

    public int method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        return method_51433(textRenderer, text.getString(), x, y, color, shadow);
    }

    public int method_51430(class_327 textRenderer, class_5481 text, int x, int y, int color, boolean shadow) {
        return method_51433(textRenderer, plain(text), x, y, color, shadow);
    }

    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        return method_51433(textRenderer, text, x, y, color, true);
    }

    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return method_51439(textRenderer, text, x, y, color, true);
    }

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        method_25303(textRenderer, text, centerX - textRenderer.method_1727(text) / 2, y, color);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_25300(textRenderer, text.getString(), centerX, y, color);
    }

    public void method_35719(class_327 textRenderer, class_5481 text, int centerX, int y, int color) {
        method_25300(textRenderer, plain(text), centerX, y, color);
    }

    public void method_51440(class_327 textRenderer, class_5348 text, int x, int y, int width, int color) {
        for (class_5481 line : textRenderer.method_1728(text, width)) {
            method_51430(textRenderer, line, x, y, color, false);
            y += textRenderer.field_2000;
        }
    }

    public void method_51434(class_327 textRenderer, List<class_2561> text, int x, int y) {
        for (class_2561 line : text) drawnStrings.add(line.getString());
    }

    public void method_51438(class_327 textRenderer, class_2561 text, int x, int y) {
        method_51434(textRenderer, List.of(text), x, y);
    }

    public void method_51446(class_327 textRenderer, class_1799 stack, int x, int y) {
        // Only the tooltip lines are recorded; vanilla also passes the stack's tooltip data, such
        // as a bundle's contents, which is dropped here.
        method_51434(textRenderer, class_437.method_25408(client, stack), x, y);
    }

    private static String plain(class_5481 text) {
        StringBuilder builder = new StringBuilder();
        text.method_30065((index, style, codePoint) -> {
            builder.appendCodePoint(codePoint);
            return true;
        });
        return builder.toString();
    }
}
