/* Stand-in for Minecraft 1.20.4's net.minecraft.block.Blocks (intermediary class_2246): the vanilla blocks the mod names, and a few a world is built of. */
package net.minecraft;

public class class_2246 {
    public static final class_2248 field_10124 = register("air", new class_2248(class_4970.class_2251.method_9637()));
    public static final class_2248 field_9987 = register("bedrock", new class_2248(class_4970.class_2251.method_9637().method_9629(-1.0F, 3600000.0F)));
    public static final class_2248 field_10593 = register("cauldron", new class_2275(class_4970.class_2251.method_9637().method_9629(2.0F, 2.0F)) {
    });

    static {
        // Vanilla blocks a world is built of, with their items; the mod names none of them.
        for (String id : new String[]{"stone", "cobblestone", "oak_planks", "glass"}) {
            withItem(id, new class_2248(class_4970.class_2251.method_9637().method_9629(1.5F, 6.0F)));
        }
        withItem("oak_slab", new class_2248(class_4970.class_2251.method_9637().method_9629(2.0F, 3.0F)) {
            {
                method_9590(method_9564().method_11657(class_2741.field_12485, class_2771.field_12681).method_11657(class_2741.field_12508, false));
            }

            @Override
            protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
                builder.method_11667(class_2741.field_12485, class_2741.field_12508);
            }
        });
        withItem("oak_door", new class_2323(class_4970.class_2251.method_9637().method_9629(3.0F, 3.0F)));
        withItem("red_bed", new class_2244(class_4970.class_2251.method_9637().method_9629(0.2F, 0.2F)));
        withItem("chest", new class_2281(class_4970.class_2251.method_9637().method_9629(2.5F, 2.5F)));
        // A plain rule for the torch: it stands only on a block.
        withItem("torch", new class_2248(class_4970.class_2251.method_9637()) {
            @Override
            public boolean method_9558(class_2680 state, class_4538 world, class_2338 pos) {
                return !world.method_8320(pos.method_10074()).method_26215();
            }
        });
    }

    private static void withItem(String id, class_2248 block) {
        register(id, block);
        class_2378.method_10230(class_7923.field_41178, new class_2960("minecraft", id), new class_1747(block, new class_1792.class_1793()));
    }

    private static class_2248 register(String id, class_2248 block) {
        return class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", id), block);
    }
}
