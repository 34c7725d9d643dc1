/* Stand-in for Minecraft 1.20.4's net.minecraft.enchantment.Enchantment (intermediary class_1887). */
package net.minecraft;

import java.util.function.Predicate;

public class class_1887 {
    private final Predicate<class_1799> target;

    /**
     * Takes a stack predicate instead of the game's rarity, target and slots.
     */
    public class_1887(Predicate<class_1799> target) {
        this.target = target;
    }

    public boolean method_8192(class_1799 stack) {
        return target.test(stack);
    }

    public float method_8196(int level, class_1310 group) {
        return 0.0F;
    }

    public void method_8189(class_1309 user, class_1297 target, int level) {
    }
}
