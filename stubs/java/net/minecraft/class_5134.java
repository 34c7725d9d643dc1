/* Stand-in for Minecraft 1.20.4's net.minecraft.entity.attribute.EntityAttributes (intermediary class_5134). */
package net.minecraft;

public class class_5134 {
    /**
     * Made without the game's minimum and maximum bounds.
     */
    public static final class_1320 field_23716 = new class_1320("attribute.name.generic.max_health", 20.0);
    public static final class_1320 field_23721 = new class_1320("attribute.name.generic.attack_damage", 2.0);
    public static final class_1320 field_23723 = new class_1320("attribute.name.generic.attack_speed", 4.0);
}
