/* Stand-in for Minecraft 1.20.4's net.minecraft.item.Items (intermediary class_1802): the vanilla items the mod names, coal, a fuel the other mods burn, and the materials the mod's recipes take. */
package net.minecraft;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.UUID;

public final class class_1802 {
    public static final class_1792 field_8162 = register("air", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8802 = register("diamond_sword", new class_1792(new class_1792.class_1793().method_7895(1561)) {
        private static final UUID ATTACK_DAMAGE_ID = UUID.nameUUIDFromBytes("sword attack damage".getBytes());

        /** In the main hand a diamond sword adds 6 to the holder's attack damage, 7 in all for a player. */
        @Override
        public Multimap<class_1320, class_1322> method_7844(class_1304 slot) {
            return slot != class_1304.field_6173 ? super.method_7844(slot)
                    : ImmutableMultimap.of(class_5134.field_23721, new class_1322(ATTACK_DAMAGE_ID, "Weapon modifier", 6.0, class_1322.class_1323.field_6328));
        }
    });
    public static final class_1792 field_22023 = register("netherite_shovel", new class_1792(new class_1792.class_1793().method_7895(2031)));
    public static final class_1792 field_22024 = register("netherite_pickaxe", new class_1792(new class_1792.class_1793().method_7895(2031)));
    public static final class_1792 field_22025 = register("netherite_axe", new class_1792(new class_1792.class_1793().method_7895(2031)));
    public static final class_1792 field_22026 = register("netherite_hoe", new class_1792(new class_1792.class_1793().method_7895(2031)));
    public static final class_1792 field_8074 = register("flower_pot", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8713 = register("coal", new class_1792(new class_1792.class_1793()));

    static {
        // Materials the mod's recipes take; the mod names none of them.
        for (String id : new String[]{"iron_ingot", "gold_ingot", "copper_ingot", "diamond", "emerald", "redstone", "ender_pearl", "paper", "netherite_ingot", "nether_star"}) {
            register(id, new class_1792(new class_1792.class_1793()));
        }
    }

    private class_1802() {
    }

    private static class_1792 register(String id, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, new class_2960(id), item);
    }
}
