/* Stand-in for Minecraft 1.20.4's net.minecraft.item.ItemPlacementContext (intermediary class_1750). */
package net.minecraft;

public class class_1750 extends class_1838 {
    private final class_2338 placementPos;
    private final boolean replacing;

    public class_1750(class_1838 context) {
        super(context.method_8045(), context.method_8036(), context.method_20287(), context.method_8041(), context.method_30344());
        this.replacing = context.method_8045().method_8320(context.method_8037()).method_26215();
        this.placementPos = replacing ? context.method_8037() : context.method_8037().method_10093(context.method_8038());
    }

    @Override
    public class_2338 method_8037() {
        return placementPos;
    }

    /** Only air is replaced by placing; the block must go into air. */
    public boolean method_7716() {
        return replacing || method_8045().method_8320(placementPos).method_26215();
    }
}
