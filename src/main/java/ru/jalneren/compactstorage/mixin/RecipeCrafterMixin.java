/*
 * Before RecipeCrafter.fitStack handles an output, it carries an input mechanical attacker's NBT
 * over to a range-upgraded attacker output. The output must be MECHANICAL_ATTACKER_ITEM and pass
 * isRangeUpgraded, or nothing happens. The first slot in inputSlots holding that item gives its
 * tag, then setRangeUpgraded is applied to the output again.
 */
package ru.jalneren.compactstorage.mixin;

import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import reborncore.common.recipes.RecipeCrafter;
import reborncore.common.util.RebornInventory;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.item.MechanicalAttackerBlockItem;

/**
 * remap = false because RecipeCrafter, its fields and fitStack are matched by the names written
 * here.
 */
@Mixin(value = RecipeCrafter.class, remap = false)
public abstract class RecipeCrafterMixin {
    @Shadow public RebornInventory<?> inventory;
    @Shadow public int[] inputSlots;

    @Inject(method = "fitStack", at = @At("HEAD"))
    private void ozzz$preserveUpgradedAttacker(class_1799 output, int slot, CallbackInfo ci) {
        if (!output.method_31574(CompactStorageMod.MECHANICAL_ATTACKER_ITEM)
                || !MechanicalAttackerBlockItem.isRangeUpgraded(output)) {
            return;
        }
        for (int inputSlot : this.inputSlots) {
            class_1799 input = this.inventory.method_5438(inputSlot);
            if (input.method_31574(CompactStorageMod.MECHANICAL_ATTACKER_ITEM)) {
                // The input's tag, or null when the input has none, replaces the output's tag. The
                // next line then reapplies the upgrade mark, so the output still passes as
                // upgraded.
                output.method_7980(input.method_7985() ? input.method_7969().method_10553() : null);
                MechanicalAttackerBlockItem.setRangeUpgraded(output);
                return;
            }
        }
    }
}
