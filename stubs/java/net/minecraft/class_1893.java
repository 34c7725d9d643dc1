/* Stand-in for Minecraft 1.20.4's net.minecraft.enchantment.Enchantments (intermediary class_1893): the enchantments the mod reads. */
package net.minecraft;

public class class_1893 {
    public static final class_1887 field_9101 = register("mending", new class_1887(class_1799::method_7963));
    public static final class_1887 field_9121 = register("knockback", new class_1887(stack -> stack.method_31573(class_3489.field_42611)));
    public static final class_1887 field_9124 = register("fire_aspect", new class_1887(stack -> stack.method_31573(class_3489.field_42611)));

    private static class_1887 register(String id, class_1887 enchantment) {
        return class_2378.method_10230(class_7923.field_41176, new class_2960("minecraft", id), enchantment);
    }
}
