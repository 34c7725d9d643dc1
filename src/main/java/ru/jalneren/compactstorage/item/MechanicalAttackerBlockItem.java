/*
 * Block item whose stack can carry a range_upgraded block-state property in BlockStateTag. Static
 * helpers read and set that property, and the tooltip adds one line when it is set.
 */
package ru.jalneren.compactstorage.item;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

public final class MechanicalAttackerBlockItem extends class_1747 {
    public MechanicalAttackerBlockItem(class_2248 block, class_1792.class_1793 settings) {
        super(block, settings);
    }

    public static boolean isRangeUpgraded(class_1799 stack) {
        // The property is stored as the string true. A missing compound, a missing key or any
        // other value reads as not upgraded.
        return stack.method_7985() && stack.method_7969().method_10573("BlockStateTag", 10) && "true".equals(stack.method_7969().method_10562("BlockStateTag").method_10558("range_upgraded"));
    }

    public static void setRangeUpgraded(class_1799 stack) {
        // The BlockStateTag compound is created if absent, so this works on a stack with no NBT.
        stack.method_7911("BlockStateTag").method_10582("range_upgraded", "true");
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> tooltip, class_1836 context) {
        if (isRangeUpgraded(stack)) {
            tooltip.add(class_2561.method_43471("tooltip.ozzz_digital_storage.mechanical_attacker_range_upgraded").method_27692(class_124.field_1075));
        }
    }
}
