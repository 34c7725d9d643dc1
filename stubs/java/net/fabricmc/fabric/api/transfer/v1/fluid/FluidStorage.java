/* Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage. */
package net.fabricmc.fabric.api.transfer.v1.fluid;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.lookup.v1.item.ItemApiLookup;
import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.class_2350;
import net.minecraft.class_2960;

public final class FluidStorage {
	/** The fluid storage of a block, seen from a side (null: no particular side). */
	public static final BlockApiLookup<Storage<FluidVariant>, class_2350> SIDED =
			BlockApiLookup.get(new class_2960("fabric", "sided_fluid_storage"), Storage.asClass(), class_2350.class);

	/** The fluid storage of an item (a cell, a tank item) in the slot the context gives. */
	public static final ItemApiLookup<Storage<FluidVariant>, ContainerItemContext> ITEM =
			ItemApiLookup.get(new class_2960("fabric", "fluid_storage"), Storage.asClass(), ContainerItemContext.class);

	private FluidStorage() {
	}
}
