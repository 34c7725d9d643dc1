/* Stand-in for Minecraft 1.20.4's net.minecraft.item.ItemGroups (intermediary class_7706): the vanilla tab the mod adds to. */
package net.minecraft;

/**
 * One tab here, functional blocks, with one item; the game has many.
 */
public final class class_7706 {
    public static final class_5321<class_1761> field_40197 = class_5321.method_29179(class_7924.field_44688, new class_2960("functional_blocks"));

    static {
        class_2378.method_10230(class_7923.field_44687, field_40197.method_29177(), class_1761.method_47307(class_1761.class_7915.field_41049, 4)
                .method_47321(class_2561.method_43471("itemGroup.functional"))
                .method_47320(() -> new class_1799(class_1802.field_8074))
                .method_47317((context, entries) -> entries.method_45421(class_1802.field_8074))
                .method_47324());
    }

    private class_7706() {
    }
}
