package ru.jalneren.compactstorage.item;

import net.minecraft.class_1657;

/**
 * Implemented on players to track Air Walking applied from a ring carried in a keychain.
 */
public interface KeychainAirWalkingTracker {
    boolean ozzz$isKeychainAirWalking();

    void ozzz$setKeychainAirWalking(boolean active);

    /**
     * This is a direct cast. A player object that does not implement this interface throws
     * ClassCastException.
     */
    static KeychainAirWalkingTracker of(class_1657 player) {
        return (KeychainAirWalkingTracker) player;
    }
}
