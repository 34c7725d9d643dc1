/* Stand-in for Minecraft 1.20.4's net.minecraft.text.MutableText (intermediary class_5250): literal or translatable content, a style and siblings. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class class_5250 implements class_2561 {
    private static final Pattern ARG_FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    @Nullable
    private final String literal;
    @Nullable
    private final String key;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(@Nullable String literal, @Nullable String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        style = style.method_10977(formatting);
        return this;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key, args);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder builder = new StringBuilder(literal != null ? literal : translate());
        for (class_2561 sibling : siblings) builder.append(sibling.getString());
        return builder.toString();
    }

    /** Fills %s and %n$s with the arguments; a translation with another format is shown as it is. */
    private String translate() {
        String translation = class_2477.method_10517().method_4679(key);
        StringBuilder builder = new StringBuilder();
        Matcher matcher = ARG_FORMAT.matcher(translation);
        int next = 0;
        int end = 0;
        while (matcher.find()) {
            builder.append(translation, end, matcher.start());
            end = matcher.end();
            String type = matcher.group(2);
            if (type.equals("%") && matcher.group(1) == null) {
                builder.append('%');
            } else if (type.equals("s")) {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                if (index < 0 || index >= args.length) return translation;
                // A text argument is flattened to its plain string, so its style is lost, where
                // the game keeps it as styled text.
                builder.append(args[index] instanceof class_2561 text ? text.getString() : String.valueOf(args[index]));
            } else {
                return translation;
            }
        }
        return builder.append(translation.substring(end)).toString();
    }

    /** The text as NBT, as the game sends it: text or translate/with, color, extra. */
    class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        if (literal != null) {
            nbt.method_10582("text", literal);
        } else {
            nbt.method_10582("translate", key);
            class_2499 with = new class_2499();
            for (Object arg : args) with.add(asMutable(arg instanceof class_2561 text ? text : class_2561.method_43470(String.valueOf(arg))).toNbt());
            if (!with.isEmpty()) nbt.method_10566("with", with);
        }
        // The color is written as the formatting constant's enum name in capitals, where the game
        // writes the lower-case color name.
        if (style.color() != null) nbt.method_10582("color", style.color().name());
        if (!siblings.isEmpty()) {
            class_2499 extra = new class_2499();
            for (class_2561 sibling : siblings) extra.add(asMutable(sibling).toNbt());
            nbt.method_10566("extra", extra);
        }
        return nbt;
    }

    static class_5250 fromNbt(class_2487 nbt) {
        class_5250 text;
        if (nbt.method_10545("translate")) {
            class_2499 with = nbt.method_10554("with", 10);
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) args[i] = fromNbt(with.method_10602(i));
            text = class_2561.method_43469(nbt.method_10558("translate"), args);
        } else {
            text = class_2561.method_43470(nbt.method_10558("text"));
        }
        if (nbt.method_10545("color")) text.method_27692(class_124.valueOf(nbt.method_10558("color")));
        class_2499 extra = nbt.method_10554("extra", 10);
        for (int i = 0; i < extra.size(); i++) text.method_10852(fromNbt(extra.method_10602(i)));
        return text;
    }

    private static class_5250 asMutable(class_2561 text) {
        return text instanceof class_5250 mutable ? mutable : class_2561.method_43470(text.getString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_5250 other && Objects.equals(other.literal, literal) && Objects.equals(other.key, key)
                && java.util.Arrays.equals(other.args, args) && other.siblings.equals(siblings) && other.style.equals(style);
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, siblings, style);
    }

    @Override
    public String toString() {
        return getString();
    }
}
