/* Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.storage.TransferVariant: an immutable resource (an object and its NBT). */
package net.fabricmc.fabric.api.transfer.v1.storage;

import net.minecraft.class_2487;

public interface TransferVariant<O> {
	/** True for the variant of no resource (air, the empty fluid). */
	boolean isBlank();

	class_2487 toNbt();
}
