/*
 * After each setBlockState call on the mixed-in class returns, reports the position to the
 * per-world ConstructionLedger, but only when a change was seen and the class_3218 check on
 * method_12200 succeeds.
 */
package ru.jalneren.compactstorage.mixin;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.jalneren.compactstorage.project.ConstructionLedger;

@Mixin(class_2818.class)
public abstract class ConstructionChangeMixin {
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void storage$changed(class_2338 pos, class_2680 state, boolean moved,
            CallbackInfoReturnable<class_2680> cir) {
        // A null return, or a return that is the very same object as the new state, counts as no
        // change. So only a position whose state object was replaced reaches the ledger.
        if (cir.getReturnValue() != null && cir.getReturnValue() != state
                && ((class_2818) (Object) this).method_12200() instanceof class_3218 world) {
            ConstructionLedger.get(world).changed(pos);
        }
    }
}
