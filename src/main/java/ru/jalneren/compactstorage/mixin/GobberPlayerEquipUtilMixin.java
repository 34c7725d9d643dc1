/*
 * Makes the PlayerEquipUtil queries also see items held by a KeychainItem. The three has-item
 * queries return true when KeychainItem.contains finds the item. getItemStackInInventory returns
 * the stack from KeychainItem.find unless that stack passes method_7960. In every other case the
 * original method runs unchanged. require = 0 lets loading go on when a named target method is not
 * matched.
 */
package ru.jalneren.compactstorage.mixin;

import com.kwpugh.gobber2.util.PlayerEquipUtil;

import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.jalneren.compactstorage.item.KeychainItem;

@Mixin(PlayerEquipUtil.class)
public abstract class GobberPlayerEquipUtilMixin {
    /**
     * One handler serves all three queries because each has the same player and item parameters
     * and a Boolean result.
     */
    @Inject(method = {"hasItemInInventory", "hasItemInMainHand", "hasItemInOffHand"}, at = @At("HEAD"), cancellable = true, require = 0)
    private static void ozzz$keychainContains(class_1657 player, class_1792 item, CallbackInfoReturnable<Boolean> cir) {
        if (KeychainItem.contains(player, item)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "getItemStackInInventory", at = @At("HEAD"), cancellable = true, require = 0)
    private static void ozzz$keychainStack(class_1657 player, class_1792 item, CallbackInfoReturnable<class_1799> cir) {
        class_1799 stack = KeychainItem.find(player, item);
        // A stack passing method_7960 is not returned, so the original lookup runs instead.
        if (!stack.method_7960()) {
            cir.setReturnValue(stack);
        }
    }
}
