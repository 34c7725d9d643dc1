/* Stand-in for Minecraft 1.20.4's net.minecraft.item.ItemStack (intermediary class_1799). */
package net.minecraft;

import java.util.Objects;

import com.google.common.collect.Multimap;

import org.jetbrains.annotations.Nullable;

/** An item, a count and optional NBT. A stack of air or with a count of 0 or less is empty and reports air. */
public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799((class_1792) null, 0);
    @Nullable
    private final class_1792 item;
    private int count;
    @Nullable
    private class_2487 nbt;

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(@Nullable class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        // Vanilla also writes a Damage of 0 into the NBT of a new damageable stack; here a new
        // stack has no NBT.
        this.count = count;
    }

    public boolean method_7960() {
        return this == field_8037 || item == null || item == class_1802.field_8162 || count <= 0;
    }

    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    public boolean method_31574(class_1792 other) {
        return method_7909() == other;
    }

    public boolean method_31573(class_6862<class_1792> tag) {
        return class_7923.field_41178.method_47983(method_7909()).method_40220(tag);
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    public void method_7939(int count) {
        this.count = count;
    }

    public void method_7933(int amount) {
        method_7939(method_7947() + amount);
    }

    public void method_7934(int amount) {
        method_7933(-amount);
    }

    public int method_7914() {
        return method_7909().method_7882();
    }

    @Nullable
    public class_2487 method_7969() {
        return nbt;
    }

    public boolean method_7985() {
        return !method_7960() && nbt != null && !nbt.method_33133();
    }

    public class_2487 method_7948() {
        if (nbt == null) nbt = new class_2487();
        return nbt;
    }

    public void method_7980(@Nullable class_2487 nbt) {
        this.nbt = nbt;
    }

    public class_2487 method_7911(String key) {
        class_2487 root = method_7948();
        if (!root.method_10573(key, 10)) root.method_10566(key, new class_2487());
        return root.method_10562(key);
    }

    public boolean method_7942() {
        return nbt != null && !nbt.method_10554("Enchantments", 10).isEmpty();
    }

    public boolean method_7963() {
        return !method_7960() && method_7909().method_7846() && (nbt == null || !nbt.method_10577("Unbreakable"));
    }

    public boolean method_7986() {
        return method_7963() && method_7919() > 0;
    }

    public int method_7936() {
        return method_7909().method_7841();
    }

    public int method_7919() {
        return nbt == null ? 0 : nbt.method_10550("Damage");
    }

    public void method_7974(int damage) {
        method_7948().method_10569("Damage", Math.max(0, damage));
    }

    public Multimap<class_1320, class_1322> method_7926(class_1304 slot) {
        // The stack's AttributeModifiers NBT is ignored; vanilla uses it, when present, instead of
        // the item's defaults.
        return method_7909().method_7844(slot);
    }

    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        if (nbt != null) copy.nbt = nbt.method_10553();
        return copy;
    }

    public class_1799 method_46651(int count) {
        if (method_7960()) return field_8037;
        class_1799 copy = method_7972();
        copy.method_7939(count);
        return copy;
    }

    /** Takes up to amount items off this stack into a new one. */
    public class_1799 method_7971(int amount) {
        int taken = Math.min(amount, method_7947());
        class_1799 split = method_46651(taken);
        method_7934(taken);
        return split;
    }

    /** Same item and same NBT; the counts may differ. */
    public static boolean method_31577(class_1799 a, class_1799 b) {
        if (!a.method_31574(b.method_7909())) return false;
        if (a.method_7960() && b.method_7960()) return true;
        return Objects.equals(a.nbt, b.nbt);
    }

    public static boolean method_7973(class_1799 a, class_1799 b) {
        return a == b || a.method_7947() == b.method_7947() && method_31577(a, b);
    }

    public class_2561 method_7964() {
        // Custom names under display.Name are ignored; vanilla returns them before the item's own
        // name.
        return method_7909().method_7864(this);
    }

    public void method_7917(class_1937 world, class_1297 entity, int slot, boolean selected) {
        // No pickup bobbing countdown is kept, unlike vanilla, which lowers it here each tick.
        if (!method_7960()) method_7909().method_7888(this, world, entity, slot, selected);
    }

    /** Nothing happens to a stack crafted by a crafter in the stand-in. */
    public void method_54466(class_1937 world) {
    }

    /** Writes id, Count (a byte, as the game does) and tag. */
    public class_2487 method_7953(class_2487 target) {
        target.method_10582("id", class_7923.field_41178.method_10221(method_7909()).toString());
        target.method_10566("Count", class_2481.method_23233((byte) method_7947()));
        if (nbt != null) target.method_10566("tag", nbt.method_10553());
        return target;
    }

    public static class_1799 method_7915(class_2487 source) {
        class_2960 id = class_2960.method_12829(source.method_10558("id"));
        class_1799 stack = new class_1799(id == null ? null : class_7923.field_41178.method_10223(id), source.method_10550("Count"));
        if (source.method_10573("tag", 10)) stack.nbt = source.method_10562("tag").method_10553();
        return stack.method_7960() ? field_8037 : stack;
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909();
    }
}
