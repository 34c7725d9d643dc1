/*
 * Cancels checkDespawn at its head for a mob whose world is a class_3218 when that world's
 * AttackerChunkIndex reports protectsFromDistanceDespawn for it; otherwise the normal despawn
 * check runs.
 */
package ru.jalneren.compactstorage.mixin;

import net.minecraft.class_1308;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.jalneren.compactstorage.remote.AttackerChunkIndex;

@Mixin(class_1308.class)
public abstract class MobEntityDespawnMixin {
    @Inject(method = "checkDespawn", at = @At("HEAD"), cancellable = true)
    private void ozzzDigitalStorage$protectAttackerTarget(CallbackInfo ci) {
        class_1308 mob = (class_1308) (Object) this;
        // The pattern match binds world, which is used both to fetch the index and as an argument
        // to the query.
        if (mob.method_37908() instanceof class_3218 world
                && AttackerChunkIndex.get(world).protectsFromDistanceDespawn(world, mob)) {
            ci.cancel();
        }
    }
}
