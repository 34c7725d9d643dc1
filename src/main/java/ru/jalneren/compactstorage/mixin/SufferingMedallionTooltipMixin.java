/*
 * Appends two lines to the MedallionSuffering tooltip, each built from a fixed key with its own
 * class_124 formatting. Injecting at TAIL puts both lines below whatever the original
 * appendTooltip added. They are added on every call, whatever the stack, context or world, and
 * world may be null.
 */
package ru.jalneren.compactstorage.mixin;

import com.kwpugh.gobber2.items.medallions.MedallionSuffering;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MedallionSuffering.class)
public abstract class SufferingMedallionTooltipMixin {
    @Inject(method = "appendTooltip", at = @At("TAIL"))
    private void ozzz$attackerTooltip(class_1799 stack, @Nullable class_1937 world, List<class_2561> tooltip, class_1836 context, CallbackInfo ci) {
        // The order of the two add calls sets the display order: the enchantable line comes first,
        // then the second line.
        tooltip.add(class_2561.method_43471("tooltip.ozzz_digital_storage.suffering_enchantable")
                .method_27692(class_124.field_1076));
        tooltip.add(class_2561.method_43471("tooltip.ozzz_digital_storage.suffering_attacker")
                .method_27692(class_124.field_1075));
    }
}
