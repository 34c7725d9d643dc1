/* Stand-in for Minecraft 1.20.4's net.minecraft.block.BedBlock (intermediary class_2244). */
package net.minecraft;

public class class_2244 extends class_2248 implements class_2343 {
    /**
     * Unlike the game, placing a bed here adds no head half.
     */
    public class_2244(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9564().method_11657(class_2741.field_12483, class_2742.field_12557).method_11657(class_2741.field_12528, false));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(class_2741.field_12481, class_2741.field_12483, class_2741.field_12528);
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new class_2587(pos, state);
    }
}
