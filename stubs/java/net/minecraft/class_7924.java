/* Stand-in for Minecraft 1.20.4's net.minecraft.registry.RegistryKeys (intermediary class_7924): the keys the code uses. */
package net.minecraft;

/**
 * Only four of the game's registry keys exist here.
 */
public final class class_7924 {
    public static final class_5321<class_2378<class_1937>> field_41223 = class_5321.method_29180(new class_2960("dimension"));
    public static final class_5321<class_2378<class_2248>> field_41254 = class_5321.method_29180(new class_2960("block"));
    public static final class_5321<class_2378<class_1792>> field_41197 = class_5321.method_29180(new class_2960("item"));
    public static final class_5321<class_2378<class_1761>> field_44688 = class_5321.method_29180(new class_2960("item_group"));

    private class_7924() {
    }
}
