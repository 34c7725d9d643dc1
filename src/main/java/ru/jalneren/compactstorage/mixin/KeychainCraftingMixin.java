/*
 * When onTakeItem is called with a KeychainItem result, it gives that result the NBT of the first
 * keychain found among the slots of field_7870. It runs at the head, before the original body, so
 * the slots are scanned as they were when the item was taken.
 */
package ru.jalneren.compactstorage.mixin;

import net.minecraft.class_1657;
import net.minecraft.class_1734;
import net.minecraft.class_1799;
import net.minecraft.class_8566;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.jalneren.compactstorage.item.KeychainItem;

@Mixin(class_1734.class)
public abstract class KeychainCraftingMixin {
    @Shadow
    @Final
    private class_8566 field_7870;

    @Inject(method = "onTakeItem", at = @At("HEAD"))
    private void ozzz$preserveKeychainContents(class_1657 player, class_1799 result, CallbackInfo ci) {
        if (!(result.method_7909() instanceof KeychainItem)) {
            return;
        }
        for (int i = 0; i < this.field_7870.method_5439(); i++) {
            class_1799 stack = this.field_7870.method_5438(i);
            // Only a keychain stack passing method_7985 supplies a tag. The first match wins and
            // the loop stops there, so later keychains in the slots are ignored.
            if (stack.method_7909() instanceof KeychainItem && stack.method_7985()) {
                result.method_7980(stack.method_7969().method_10553());
                return;
            }
        }
    }
}
