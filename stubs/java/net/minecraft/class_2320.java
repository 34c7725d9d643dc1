/* Stand-in for Minecraft 1.20.4's net.minecraft.block.TallPlantBlock (intermediary class_2320). */
package net.minecraft;

public class class_2320 extends class_2248 {
    /**
     * Unlike the game, placing adds no upper half.
     */
    public class_2320(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9564().method_11657(class_2741.field_12533, class_2756.field_12607));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(class_2741.field_12533);
    }
}
