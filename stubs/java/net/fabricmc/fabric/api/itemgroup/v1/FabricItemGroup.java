/* Stand-in for Fabric API's net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup. */
package net.fabricmc.fabric.api.itemgroup.v1;

import net.minecraft.class_1761;

public final class FabricItemGroup {
	private FabricItemGroup() {
	}

	/** A builder for a mod's own tab; the tab is registered in Registries.ITEM_GROUP by the mod. */
	public static class_1761.class_7913 builder() {
		return new class_1761.class_7913(null, -1);
	}
}
