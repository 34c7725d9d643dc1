/*
 * Block item for the compact storage block. Its tooltip reports what the stack's saved
 * block-entity data carries: a workbench flag and a bitmask of integrated machines. It reads only
 * the BlockEntityTag compound and adds nothing when that compound is absent.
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

import ru.jalneren.compactstorage.machine.IntegratedMachine;

public final class CompactStorageBlockItem extends class_1747 {
    public CompactStorageBlockItem(class_2248 block, class_1792.class_1793 settings) {
        super(block, settings);
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> tooltip, class_1836 context) {
        // Type 10 is the NBT compound id, so a BlockEntityTag of any other type is ignored, as is
        // a missing HasWorkbench flag.
        if (stack.method_7969() != null && stack.method_7969().method_10573("BlockEntityTag", 10) && stack.method_7969().method_10562("BlockEntityTag").method_10577("HasWorkbench")) {
            tooltip.add(class_2561.method_43471("tooltip.ozzz_digital_storage.integrated_workbench").method_27692(class_124.field_1075));
        }
        if (stack.method_7969() != null && stack.method_7969().method_10573("BlockEntityTag", 10)) {
            // A missing IntegratedMachines value reads as 0 and adds no lines. Each machine whose
            // bit is set in the mask adds one line, in the order IntegratedMachine.values() lists
            // them, so two set bits give two lines.
            int mask = stack.method_7969().method_10562("BlockEntityTag").method_10550("IntegratedMachines");
            for (IntegratedMachine machine : IntegratedMachine.values()) {
                if ((mask & machine.bit()) != 0) {
                    tooltip.add(class_2561.method_43471("tooltip.ozzz_digital_storage.integrated_machine." + machine.id()).method_27692(class_124.field_1075));
                }
            }
        }
    }
}
