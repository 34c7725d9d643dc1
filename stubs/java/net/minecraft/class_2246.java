/* Stand-in for Minecraft 1.20.4's net.minecraft.block.Blocks (intermediary class_2246): the vanilla blocks the mod names. */
package net.minecraft;

public class class_2246 {
    public static final class_2248 field_10124 = register("air", new class_2248(class_4970.class_2251.method_9637()));
    public static final class_2248 field_9987 = register("bedrock", new class_2248(class_4970.class_2251.method_9637().method_9629(-1.0F, 3600000.0F)));
    public static final class_2248 field_10593 = register("cauldron", new class_2275(class_4970.class_2251.method_9637().method_9629(2.0F, 2.0F)) {
    });

    private static class_2248 register(String id, class_2248 block) {
        return class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", id), block);
    }
}
