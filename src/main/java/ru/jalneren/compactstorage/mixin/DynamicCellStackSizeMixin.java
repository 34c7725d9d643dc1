/*
 * Forces getMaxCount to return 64 for every DynamicCellItem by cancelling at its head, while all
 * other items keep the value from the original method.
 */
package ru.jalneren.compactstorage.mixin;

import net.minecraft.class_1792;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import techreborn.items.DynamicCellItem;

@Mixin(class_1792.class)
public abstract class DynamicCellStackSizeMixin {
    @Inject(method = "getMaxCount", at = @At("HEAD"), cancellable = true)
    private void ozzzDigitalStorage$fluidCellsStackTo64(CallbackInfoReturnable<Integer> cir) {
        // The instanceof test runs on the mixed-in item itself, so any subclass of DynamicCellItem
        // also gets 64.
        if ((Object) this instanceof DynamicCellItem) {
            cir.setReturnValue(64);
        }
    }
}
