/*
 * Plain item whose tooltip is a fixed list of translation keys given at construction, shown one
 * line per key in the order passed and all in the same color.
 */
package ru.jalneren.compactstorage.item;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

public final class DescribedModuleItem extends class_1792 {
    /**
     * The varargs array is kept as passed; with no keys, the tooltip gets no extra lines.
     */
    private final String[] tooltipKeys;

    public DescribedModuleItem(class_1792.class_1793 settings, String... tooltipKeys) {
        super(settings);
        this.tooltipKeys = tooltipKeys;
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> tooltip, class_1836 context) {
        for (String key : tooltipKeys) {
            tooltip.add(class_2561.method_43471(key).method_27692(class_124.field_1075));
        }
    }
}
