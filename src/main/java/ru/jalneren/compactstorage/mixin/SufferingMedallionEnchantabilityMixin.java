/*
 * Makes the item whose registry id is gobber2:gobber2_medallion_suffering return the same
 * getEnchantability value as class_1802.field_8802, cancelling the original at its head; every
 * other item keeps its own value. The registry id is looked up on each call and compared with
 * SUFFERING_MEDALLION.
 */
package ru.jalneren.compactstorage.mixin;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1792.class)
public abstract class SufferingMedallionEnchantabilityMixin {
    private static final class_2960 SUFFERING_MEDALLION =
            new class_2960("gobber2", "gobber2_medallion_suffering");

    @Inject(method = "getEnchantability", at = @At("HEAD"), cancellable = true)
    private void ozzz$swordEnchantability(CallbackInfoReturnable<Integer> cir) {
        class_1792 self = (class_1792) (Object) this;
        if (class_7923.field_41178.method_10221(self).equals(SUFFERING_MEDALLION)) {
            // The value is read from field_8802 on each call, so it follows whatever that item
            // reports and is not held as a fixed number.
            cir.setReturnValue(class_1802.field_8802.method_7837());
        }
    }
}
