/* Stand-in for Minecraft 1.20.4's net.minecraft.enchantment.EnchantmentHelper (intermediary class_1890): levels read from the stack's Enchantments list. */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1890 {
    public static int method_8225(class_1887 enchantment, class_1799 stack) {
        return method_8222(stack).getOrDefault(enchantment, 0);
    }

    /** Each enchantment on the stack with its level; unknown ids are left out. */
    public static Map<class_1887, Integer> method_8222(class_1799 stack) {
        Map<class_1887, Integer> levels = new LinkedHashMap<>();
        class_2487 nbt = stack.method_7969();
        if (stack.method_7960() || nbt == null) return levels;
        class_2499 list = nbt.method_10554("Enchantments", 10);
        for (int i = 0; i < list.size(); i++) {
            class_2487 entry = list.method_10602(i);
            class_2960 id = class_2960.method_12829(entry.method_10558("id"));
            if (id != null && class_7923.field_41176.method_10250(id))
                levels.put(class_7923.field_41176.method_10223(id), Math.max(0, Math.min(255, entry.method_10550("lvl"))));
        }
        return levels;
    }

    public static float method_8218(class_1799 stack, class_1310 group) {
        float damage = 0.0F;
        for (Map.Entry<class_1887, Integer> entry : method_8222(stack).entrySet())
            damage += entry.getKey().method_8196(entry.getValue(), group);
        return damage;
    }

    /** Lets the enchantments of the user's main hand act on the damaged target. */
    public static void method_8213(class_1309 user, class_1297 target) {
        for (Map.Entry<class_1887, Integer> entry : method_8222(user.method_6047()).entrySet())
            entry.getKey().method_8189(user, target, entry.getValue());
    }
}
