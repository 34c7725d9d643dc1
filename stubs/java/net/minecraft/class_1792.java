/* Stand-in for Minecraft 1.20.4's net.minecraft.item.Item (intermediary class_1792): plain default behaviour. */
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.fabricmc.fabric.api.item.v1.FabricItem;

import org.jetbrains.annotations.Nullable;

public class class_1792 implements class_1935, class_7696, FabricItem {
    /** Each block's item, filled as block items are registered. */
    public static final Map<class_2248, class_1792> field_8003 = new HashMap<>();
    private final int maxCount;
    private final int maxDamage;
    @Nullable
    private final class_1792 recipeRemainder;
    @Nullable
    private String translationKey;

    public class_1792(class_1793 settings) {
        this.maxCount = settings.maxCount;
        this.maxDamage = settings.maxDamage;
        this.recipeRemainder = settings.recipeRemainder;
    }

    public static class_1792 method_7867(class_2248 block) {
        return field_8003.getOrDefault(block, class_1802.field_8162);
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    /**
     * This stub always passes the held stack back; Minecraft's Item.use starts eating when the
     * item is food.
     */
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        return class_1271.method_22430(user.method_5998(hand));
    }

    public class_1269 method_7884(class_1838 context) {
        return class_1269.field_5811;
    }

    public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> tooltip, class_1836 context) {
    }

    public void method_7888(class_1799 stack, class_1937 world, class_1297 entity, int slot, boolean selected) {
    }

    public int method_7882() {
        return maxCount;
    }

    public int method_7841() {
        return maxDamage;
    }

    public boolean method_7846() {
        return maxDamage > 0;
    }

    public int method_7837() {
        return 0;
    }

    public boolean method_7857() {
        return recipeRemainder != null;
    }

    @Nullable
    public class_1792 method_7858() {
        return recipeRemainder;
    }

    public Multimap<class_1320, class_1322> method_7844(class_1304 slot) {
        return ImmutableMultimap.of();
    }

    public class_1799 method_7854() {
        return new class_1799(this);
    }

    /** "item.namespace.path" from the registry id. */
    public String method_7876() {
        if (translationKey == null) translationKey = class_156.method_646("item", class_7923.field_41178.method_10221(this));
        return translationKey;
    }

    public class_2561 method_7848() {
        return class_2561.method_43471(method_7876());
    }

    public class_2561 method_7864(class_1799 stack) {
        return class_2561.method_43471(method_7876());
    }

    @Override
    public String toString() {
        return String.valueOf(class_7923.field_41178.method_10221(this).method_12832());
    }

    /** Stand-in for Item.Settings (intermediary class_1792$class_1793). */
    public static class class_1793 {
        int maxCount = 64;
        int maxDamage;
        @Nullable
        class_1792 recipeRemainder;

        public class_1793 method_7889(int maxCount) {
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            this.maxCount = maxCount;
            return this;
        }

        public class_1793 method_7895(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxCount = 1;
            return this;
        }
    }
}
