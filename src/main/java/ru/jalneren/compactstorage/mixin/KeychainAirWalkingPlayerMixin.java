/*
 * Adds a per-player flag, reached through KeychainAirWalkingTracker, that marks air walking
 * granted through the keychain, and stores it in the player's custom NBT under
 * OZZZ_KEYCHAIN_AIR_WALKING. At the end of each tick, while the flag is set, it checks whether the
 * gobber2 air walking ring is in the keychain or is the item of the method_6047 stack. If neither
 * holds, it calls method_5875(false) and clears the flag. Other code raises the flag through
 * ozzz$setKeychainAirWalking; here it is only cleared in tick or restored from NBT.
 */
package ru.jalneren.compactstorage.mixin;

import net.minecraft.class_1657;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.jalneren.compactstorage.item.KeychainAirWalkingTracker;
import ru.jalneren.compactstorage.item.KeychainItem;

@Mixin(class_1657.class)
public abstract class KeychainAirWalkingPlayerMixin implements KeychainAirWalkingTracker {
    @Unique
    private static final String OZZZ_KEYCHAIN_AIR_WALKING = "OzzzKeychainAirWalking";

    @Unique
    private static final class_2960 OZZZ_AIR_WALKING_RING =
            new class_2960("gobber2", "gobber2_ring_airwalking");

    /**
     * Unique so it cannot clash with fields of the target class or of other mixins; it starts
     * false for each new player.
     */
    @Unique
    private boolean ozzz$keychainAirWalking;

    @Override
    public boolean ozzz$isKeychainAirWalking() {
        return this.ozzz$keychainAirWalking;
    }

    @Override
    public void ozzz$setKeychainAirWalking(boolean active) {
        this.ozzz$keychainAirWalking = active;
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void ozzz$removeStaleAirWalking(CallbackInfo ci) {
        // A player without the flag skips every check, so air walking that did not come through
        // this flag is never turned off here.
        if (!this.ozzz$keychainAirWalking) {
            return;
        }
        class_1657 player = (class_1657) (Object) this;
        if (KeychainItem.contains(player, OZZZ_AIR_WALKING_RING)) {
            return;
        }
        // If the ring is the item of method_6047, the effect stays and the flag stays set, so a
        // later tick can still turn it off once the ring is gone from both places.
        if (!class_7923.field_41178.method_10221(player.method_6047().method_7909()).equals(OZZZ_AIR_WALKING_RING)) {
            player.method_5875(false);
            this.ozzz$keychainAirWalking = false;
        }
    }

    @Inject(method = "writeCustomDataToNbt", at = @At("TAIL"))
    private void ozzz$writeAirWalkingMarker(class_2487 nbt, CallbackInfo ci) {
        if (this.ozzz$keychainAirWalking) {
            nbt.method_10556(OZZZ_KEYCHAIN_AIR_WALKING, true);
        } else {
            // Removing the key when the flag is false keeps a stale true marker from staying in
            // saved data.
            nbt.method_10551(OZZZ_KEYCHAIN_AIR_WALKING);
        }
    }

    @Inject(method = "readCustomDataFromNbt", at = @At("TAIL"))
    private void ozzz$readAirWalkingMarker(class_2487 nbt, CallbackInfo ci) {
        this.ozzz$keychainAirWalking = nbt.method_10577(OZZZ_KEYCHAIN_AIR_WALKING);
    }
}
