/* Stand-in for Minecraft 1.20.4's net.minecraft.registry.Registries (intermediary class_7923): the registries the code uses. */
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_3414> field_41172 = new class_2370<>(key("sound_event"));
    public static final class_7922<class_3611> field_41173 = new class_2348<>("empty", key("fluid"));
    public static final class_2378<class_1291> field_41174 = new class_2370<>(key("mob_effect"));
    public static final class_7922<class_2248> field_41175 = new class_2348<>("air", class_7924.field_41254);
    public static final class_2378<class_1887> field_41176 = new class_2370<>(key("enchantment"));
    /** Registering a block item also makes it its block's item, as Fabric's registry sync does for modded items. */
    public static final class_7922<class_1792> field_41178 = new class_2348<>("air", class_7924.field_41197) {
        @Override
        public class_6880.class_6883<class_1792> add(class_5321<class_1792> entryKey, class_1792 value) {
            if (value instanceof class_1747 blockItem) class_1792.field_8003.put(blockItem.method_7711(), value);
            return super.add(entryKey, value);
        }
    };
    public static final class_2378<class_2591<?>> field_41181 = new class_2370<>(key("block_entity_type"));
    public static final class_2378<class_3917<?>> field_41187 = new class_2370<>(key("menu"));
    public static final class_2378<class_1865<?>> field_41189 = new class_2370<>(key("recipe_serializer"));
    public static final class_2378<class_1761> field_44687 = new class_2370<>(class_7924.field_44688);

    static {
        // Loads the vanilla content into the registries above, as the game's bootstrap does.
        Object[] vanilla = {class_3612.field_15906, class_3417.field_14559, class_7706.field_40197};
        class_2966.method_12851();
    }

    private class_7923() {
    }

    private static <T> class_5321<class_2378<T>> key(String id) {
        return class_5321.method_29180(new class_2960(id));
    }
}
