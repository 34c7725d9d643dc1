/* Stand-in for Minecraft 1.20.4's net.minecraft.client.gui.widget.TextFieldWidget (intermediary class_342): real text editing with a cursor, a selection, a length cap, a predicate, a changed listener, a suggestion and a placeholder. Drawing records the text shown. */
package net.minecraft;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.lwjgl.glfw.GLFW;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private int selectionStart;
    private int selectionEnd;
    private Predicate<String> textPredicate = Objects::nonNull;
    private Consumer<String> changedListener;
    private String suggestion;
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
    }

    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    public void method_1852(String text) {
        if (!textPredicate.test(text)) return;
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        method_1872(false);
        selectionEnd = selectionStart;
        onChanged(text);
    }

    public String method_1882() {
        return text;
    }

    public void method_1890(Predicate<String> textPredicate) {
        this.textPredicate = textPredicate;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            onChanged(text);
        }
    }

    public void method_1887(String suggestion) {
        this.suggestion = suggestion;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1872(boolean shiftKeyPressed) {
        setCursor(text.length(), shiftKeyPressed);
    }

    /** Replaces the selection with the typed text, cut to the room left and kept only if the predicate accepts it. */
    public void method_1867(String typed) {
        int start = Math.min(selectionStart, selectionEnd);
        int end = Math.max(selectionStart, selectionEnd);
        int room = maxLength - text.length() + (end - start);
        String inserted = stripInvalidChars(typed);
        if (inserted.length() > room) inserted = inserted.substring(0, room);
        String result = new StringBuilder(text).replace(start, end, inserted).toString();
        if (!textPredicate.test(result)) return;
        text = result;
        setCursor(start + inserted.length(), false);
        onChanged(text);
    }

    private void erase(int offset) {
        if (text.isEmpty()) return;
        if (selectionEnd != selectionStart) {
            method_1867("");
            return;
        }
        int other = Math.max(0, Math.min(text.length(), selectionStart + offset));
        int start = Math.min(other, selectionStart);
        int end = Math.max(other, selectionStart);
        if (start == end) return;
        String result = new StringBuilder(text).delete(start, end).toString();
        if (!textPredicate.test(result)) return;
        text = result;
        setCursor(start, false);
        onChanged(text);
    }

    private void setCursor(int cursor, boolean shiftKeyPressed) {
        selectionStart = Math.max(0, Math.min(text.length(), cursor));
        if (!shiftKeyPressed) selectionEnd = selectionStart;
    }

    private String selectedText() {
        return text.substring(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
    }

    private void onChanged(String newText) {
        if (changedListener != null) changedListener.accept(newText);
    }

    /**
     * The game also requires the field to be editable; this stub has no such flag, so typing,
     * pasting and cutting always change the text.
     */
    private boolean isActive() {
        return field_22764 && method_25370();
    }

    private static boolean isValidChar(char chr) {
        return chr != '§' && chr >= ' ' && chr != 127;
    }

    private static String stripInvalidChars(String value) {
        StringBuilder builder = new StringBuilder();
        for (char chr : value.toCharArray()) if (isValidChar(chr)) builder.append(chr);
        return builder.toString();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!isActive()) return false;
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        // Control shortcuts read the modifier bits, as there is no window to ask for held keys.
        if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && !shift) {
            class_309 keyboard = class_310.method_1551().field_1774;
            switch (keyCode) {
                case GLFW.GLFW_KEY_A -> {
                    method_1872(false);
                    selectionEnd = 0;
                    return true;
                }
                case GLFW.GLFW_KEY_C -> {
                    keyboard.method_1455(selectedText());
                    return true;
                }
                case GLFW.GLFW_KEY_V -> {
                    method_1867(keyboard.method_1460());
                    return true;
                }
                case GLFW.GLFW_KEY_X -> {
                    keyboard.method_1455(selectedText());
                    method_1867("");
                    return true;
                }
                default -> {
                }
            }
        }
        switch (keyCode) {
            // Unlike the game, Control with Backspace, Delete or the arrow keys does not act on
            // whole words here; each key moves or erases one character.
            case GLFW.GLFW_KEY_BACKSPACE -> erase(-1);
            case GLFW.GLFW_KEY_DELETE -> erase(1);
            case GLFW.GLFW_KEY_RIGHT -> setCursor(selectionStart + 1, shift);
            case GLFW.GLFW_KEY_LEFT -> setCursor(selectionStart - 1, shift);
            case GLFW.GLFW_KEY_HOME -> setCursor(0, shift);
            case GLFW.GLFW_KEY_END -> method_1872(shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!isActive()) return false;
        if (!isValidChar(chr)) return false;
        method_1867(Character.toString(chr));
        return true;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        // The game drops the 4-pixel inset when no background is drawn, counts from the first
        // visible character of scrolled text and extends the selection while Shift is held; this
        // stub always measures from the start and never extends.
        int offset = (int) Math.floor(mouseX) - method_46426() - 4;
        setCursor(textRenderer.method_27523(text, offset).length(), false);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int textX = method_46426() + 4;
        int textY = method_46427() + (field_22759 - 8) / 2;
        // Unlike the game, no cursor or selection highlight is drawn, and the text is always cut
        // from its start, with no scrolling to keep the cursor in view.
        String shown = textRenderer.method_27523(text, field_22758 - 8);
        if (!shown.isEmpty()) context.method_25303(textRenderer, shown, textX, textY, 0xE0E0E0);
        if (placeholder != null && text.isEmpty() && !method_25370()) {
            context.method_27535(textRenderer, placeholder, textX, textY, 0x707070);
        }
        if (suggestion != null && selectionStart >= text.length() && text.length() < maxLength) {
            context.method_25303(textRenderer, suggestion, textX + textRenderer.method_1727(shown), textY, 0x808080);
        }
    }
}
