/*
 * At the head of each tick of the class_3218, calls method_14197 whenever the world's
 * AttackerChunkIndex reports keepsWorldActive.
 */
package ru.jalneren.compactstorage.mixin;

import java.util.function.BooleanSupplier;

import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.jalneren.compactstorage.remote.AttackerChunkIndex;

@Mixin(class_3218.class)
public abstract class ServerWorldIdleMixin {
    @Inject(method = "tick", at = @At("HEAD"))
    private void ozzzDigitalStorage$keepAttackerWorldAwake(BooleanSupplier shouldKeepTicking,
            CallbackInfo ci) {
        class_3218 world = (class_3218) (Object) this;
        // The check is made again each tick, so the call stops as soon as keepsWorldActive returns
        // false.
        if (AttackerChunkIndex.get(world).keepsWorldActive(world)) {
            world.method_14197();
        }
    }
}
