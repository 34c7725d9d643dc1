/* Stand-in for Minecraft 1.20.4's net.minecraft.client.font.TextRenderer (intermediary class_327). There are no glyphs: a plain fixed-width measure stands in, every character 6 pixels wide and formatting codes none. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    private static final int CHARACTER_WIDTH = 6;
    public final int field_2000 = 9;

    public int method_1727(String text) {
        return text == null ? 0 : width(text);
    }

    public int method_27525(class_5348 text) {
        return method_1727(text.getString());
    }

    /** The longest start of the text that fits the width. */
    public String method_27523(String text, int width) {
        int used = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§') {
                i++;
                continue;
            }
            used += CHARACTER_WIDTH;
            if (used > width) return text.substring(0, i);
        }
        return text;
    }

    /** Breaks the text into lines of at most the width, at spaces where it can and inside a word where it must. */
    public List<class_5481> method_1728(class_5348 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            do {
                String fits = method_27523(rest, width);
                if (fits.length() < rest.length()) {
                    int space = fits.lastIndexOf(' ');
                    if (space > 0) fits = fits.substring(0, space);
                    else if (fits.isEmpty()) fits = rest.substring(0, 1);
                }
                lines.add(class_5481.method_30747(fits, class_2583.field_24360));
                rest = rest.substring(fits.length()).stripLeading();
            } while (!rest.isEmpty());
        }
        return lines;
    }

    private static int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§') i++;
            else width += CHARACTER_WIDTH;
        }
        return width;
    }
}
