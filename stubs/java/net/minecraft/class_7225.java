/* Stand-in for Minecraft 1.20.4's net.minecraft.registry.RegistryWrapper (intermediary class_7225). */
package net.minecraft;

public interface class_7225<T> extends class_7871<T> {
    /** A registry's read-only view (RegistryWrapper.Impl). */
    interface class_7226<T> extends class_7225<T> {
    }
}
