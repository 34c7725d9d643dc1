/* Stand-in for Minecraft 1.20.4's net.minecraft.nbt.StringNbtReader (intermediary class_2522): reads SNBT text. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class class_2522 {
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern SUFFIXED = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?[bslfd]", Pattern.CASE_INSENSITIVE);
    private final String text;
    private int cursor;

    private class_2522(String text) {
        this.text = text;
    }

    /** Parses one compound; anything after it but whitespace is an error. */
    public static class_2487 method_10718(String snbt) {
        class_2522 reader = new class_2522(snbt);
        class_2487 compound = reader.compound();
        reader.skipWhitespace();
        // Errors are unchecked IllegalArgumentException here, whereas the game throws the checked
        // CommandSyntaxException.
        if (reader.cursor < snbt.length()) throw reader.error("Unexpected trailing data");
        return compound;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + cursor + ": " + text.substring(0, Math.min(cursor, text.length())) + "<--[HERE]");
    }

    private void skipWhitespace() {
        while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) cursor++;
    }

    private char peek() {
        skipWhitespace();
        if (cursor >= text.length()) throw error("Unexpected end of input");
        return text.charAt(cursor);
    }

    private void expect(char c) {
        if (peek() != c) throw error("Expected '" + c + "'");
        cursor++;
    }

    private boolean accept(char c) {
        if (peek() != c) return false;
        cursor++;
        return true;
    }

    private class_2520 value() {
        char c = peek();
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return class_2519.method_23256(quoted());
        String token = unquoted();
        if (token.isEmpty()) throw error("Expected value");
        return typed(token);
    }

    private class_2487 compound() {
        expect('{');
        class_2487 compound = new class_2487();
        if (accept('}')) return compound;
        do {
            char c = peek();
            String key = c == '"' || c == '\'' ? quoted() : unquoted();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            compound.method_10566(key, value());
        } while (accept(','));
        expect('}');
        return compound;
    }

    private class_2520 list() {
        expect('[');
        if (cursor + 1 < text.length() && text.charAt(cursor + 1) == ';') {
            char kind = text.charAt(cursor);
            cursor += 2;
            List<class_2514> numbers = new ArrayList<>();
            if (!accept(']')) {
                do {
                    // Any number is accepted and narrowed here, so 300 in a B array becomes 44,
                    // whereas the game requires each element to already have the array's type,
                    // such as 1b.
                    if (!(value() instanceof class_2514 number)) throw error("Expected a number in the array");
                    numbers.add(number);
                } while (accept(','));
                expect(']');
            }
            switch (kind) {
                case 'B': {
                    byte[] values = new byte[numbers.size()];
                    for (int i = 0; i < values.length; i++) values[i] = numbers.get(i).method_10698();
                    return new class_2479(values);
                }
                case 'I': return new class_2495(numbers.stream().mapToInt(class_2514::method_10701).toArray());
                case 'L': return new class_2501(numbers.stream().mapToLong(class_2514::method_10699).toArray());
                default: throw error("Invalid array type '" + kind + "'");
            }
        }
        class_2499 list = new class_2499();
        if (accept(']')) return list;
        do {
            try {
                list.add(value());
            } catch (UnsupportedOperationException e) {
                throw error("Can't insert mixed types into a list");
            }
        } while (accept(','));
        expect(']');
        return list;
    }

    private String quoted() {
        char quote = text.charAt(cursor++);
        StringBuilder builder = new StringBuilder();
        while (cursor < text.length()) {
            char c = text.charAt(cursor++);
            // Any character after a backslash is kept as is here, whereas the game rejects escapes
            // other than the quote and the backslash.
            if (c == '\\' && cursor < text.length()) {
                builder.append(text.charAt(cursor++));
            } else if (c == quote) {
                return builder.toString();
            } else {
                builder.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String unquoted() {
        skipWhitespace();
        int start = cursor;
        while (cursor < text.length()) {
            char c = text.charAt(cursor);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+')) break;
            cursor++;
        }
        return text.substring(start, cursor);
    }

    /** An unquoted token is a number when it looks like one, true/false a byte, anything else a string. */
    private static class_2520 typed(String token) {
        try {
            if (SUFFIXED.matcher(token).matches()) {
                String number = token.substring(0, token.length() - 1);
                switch (Character.toLowerCase(token.charAt(token.length() - 1))) {
                    case 'b': return class_2481.method_23233(Byte.parseByte(number));
                    case 's': return class_2516.method_23254(Short.parseShort(number));
                    case 'l': return class_2503.method_23251(Long.parseLong(number));
                    case 'f': return class_2494.method_23244(Float.parseFloat(number));
                    default: return class_2489.method_23241(Double.parseDouble(number));
                }
            }
            if (INT.matcher(token).matches()) return class_2497.method_23247(Integer.parseInt(token));
            // This pattern also takes digits with no dot, so 007 becomes 7.0 and 1e5 becomes
            // 100000.0, whereas the game needs a dot for an unsuffixed double and reads both as
            // strings.
            if (DOUBLE.matcher(token).matches()) return class_2489.method_23241(Double.parseDouble(token));
        } catch (NumberFormatException ignored) {
            // Out of range: read as a string, as the game does.
        }
        if (token.equalsIgnoreCase("true")) return class_2481.method_23233((byte) 1);
        if (token.equalsIgnoreCase("false")) return class_2481.method_23233((byte) 0);
        return class_2519.method_23256(token);
    }
}
