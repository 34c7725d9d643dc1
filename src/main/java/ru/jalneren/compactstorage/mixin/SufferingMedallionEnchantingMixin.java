/*
 * Widens isAcceptableItem so the gobber2 suffering medallion is accepted by any enchantment that
 * accepts a new stack of class_1802.field_8802. Stacks of any other item return early and go
 * through the original check untouched.
 */
package ru.jalneren.compactstorage.mixin;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1887;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1887.class)
public abstract class SufferingMedallionEnchantingMixin {
    private static final class_2960 SUFFERING_MEDALLION =
            new class_2960("gobber2", "gobber2_medallion_suffering");

    @Inject(method = "isAcceptableItem", at = @At("HEAD"), cancellable = true)
    private void ozzz$acceptSwordEnchantments(class_1799 stack, CallbackInfoReturnable<Boolean> cir) {
        if (!class_7923.field_41178.method_10221(stack.method_7909()).equals(SUFFERING_MEDALLION)) {
            return;
        }
        class_1887 self = (class_1887) (Object) this;
        // No rejection is forced here. When method_8192 on the reference stack is false, the
        // original method still decides, so the medallion keeps whatever it was accepted for
        // before.
        if (self.method_8192(class_1802.field_8802.method_7854())) {
            cir.setReturnValue(true);
        }
    }
}
