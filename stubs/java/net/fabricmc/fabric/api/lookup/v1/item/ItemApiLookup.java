/* Stand-in for Fabric API's net.fabricmc.fabric.api.lookup.v1.item.ItemApiLookup: finds an API object for an item stack. */
package net.fabricmc.fabric.api.lookup.v1.item;

import net.fabricmc.fabric.impl.lookup.ItemApiLookupImpl;
import net.minecraft.class_1799;
import net.minecraft.class_1935;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

public interface ItemApiLookup<A, C> {
	/** The lookup with this id, created on first use; the same id always gives the same lookup. */
	static <A, C> ItemApiLookup<A, C> get(class_2960 lookupId, Class<A> apiClass, Class<C> contextClass) {
		return ItemApiLookupImpl.get(lookupId, apiClass, contextClass);
	}

	@Nullable
	A find(class_1799 itemStack, C context);

	void registerForItems(ItemApiProvider<A, C> provider, class_1935... items);

	@FunctionalInterface
	interface ItemApiProvider<A, C> {
		@Nullable
		A find(class_1799 itemStack, C context);
	}
}
