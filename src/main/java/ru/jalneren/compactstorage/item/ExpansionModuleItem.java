/*
 * Item that carries a fixed count of added types, set once per item instance at construction and
 * exposed through getAddedTypes and the tooltip.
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

public final class ExpansionModuleItem extends class_1792 {
    /**
     * The same value applies to every stack of this item; nothing here checks that it is positive.
     */
    private final int addedTypes;

    public ExpansionModuleItem(int addedTypes, class_1792.class_1793 settings) {
        super(settings);
        this.addedTypes = addedTypes;
    }

    public int getAddedTypes() {
        return this.addedTypes;
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> tooltip, class_1836 context) {
        tooltip.add(class_2561.method_43469("tooltip.ozzz_digital_storage.added_types", this.addedTypes).method_27692(class_124.field_1075));
    }
}
