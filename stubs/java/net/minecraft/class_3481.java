/* Stand-in for Minecraft 1.20.4's net.minecraft.registry.tag.BlockTags (intermediary class_3481): the tags the code uses. */
package net.minecraft;

public final class class_3481 {
    public static final class_6862<class_2248> field_33713 = of("mineable/axe");
    public static final class_6862<class_2248> field_33714 = of("mineable/hoe");
    public static final class_6862<class_2248> field_33716 = of("mineable/shovel");

    private class_3481() {
    }

    private static class_6862<class_2248> of(String id) {
        return class_6862.method_40092(class_7924.field_41254, new class_2960(id));
    }
}
