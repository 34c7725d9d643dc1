/*
 * Takes over MedallionSuffering's inventoryTick in full. When world.field_9236 is false and the
 * holder is a class_3222, it calls ModAdvancements.grantSufferingEnchantments with the stack. It
 * then passes stack, world and entity to SufferingMedallionCombat.tick whatever the holder or
 * field_9236 value, and cancels.
 */
package ru.jalneren.compactstorage.mixin;

import com.kwpugh.gobber2.items.medallions.MedallionSuffering;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.jalneren.compactstorage.advancement.ModAdvancements;
import ru.jalneren.compactstorage.compat.SufferingMedallionCombat;

@Mixin(MedallionSuffering.class)
public abstract class SufferingMedallionTickMixin {
    @Inject(method = "inventoryTick", at = @At("HEAD"), cancellable = true)
    private void ozzz$enchantedAura(class_1799 stack, class_1937 world, class_1297 entity, int slot, boolean selected, CallbackInfo ci) {
        if (!world.field_9236 && entity instanceof class_3222 player) {
            ModAdvancements.grantSufferingEnchantments(player, stack);
        }
        SufferingMedallionCombat.tick(stack, world, entity);
        // The cancel has no condition, so the original body is skipped for every holder, including
        // entities that are not class_3222.
        ci.cancel();
    }
}
