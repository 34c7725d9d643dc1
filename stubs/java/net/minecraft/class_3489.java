/* Stand-in for Minecraft 1.20.4's net.minecraft.registry.tag.ItemTags (intermediary class_3489): the tags the code uses. */
package net.minecraft;

public final class class_3489 {
    public static final class_6862<class_1792> field_42611 = class_6862.method_40092(class_7924.field_41197, new class_2960("swords"));

    private class_3489() {
    }
}
