/* Stand-in for Fabric API's item lookup internals: providers per item. */
package net.fabricmc.fabric.impl.lookup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.lookup.v1.item.ItemApiLookup;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1935;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

public final class ItemApiLookupImpl<A, C> implements ItemApiLookup<A, C> {
	private static final Map<class_2960, ItemApiLookupImpl<?, ?>> LOOKUPS = new ConcurrentHashMap<>();

	private final class_2960 id;
	private final Class<A> apiClass;
	private final Class<C> contextClass;
	private final Map<class_1792, ItemApiProvider<A, C>> providers = new ConcurrentHashMap<>();

	private ItemApiLookupImpl(class_2960 id, Class<A> apiClass, Class<C> contextClass) {
		this.id = id;
		this.apiClass = apiClass;
		this.contextClass = contextClass;
	}

	@SuppressWarnings("unchecked")
	public static <A, C> ItemApiLookup<A, C> get(class_2960 id, Class<A> apiClass, Class<C> contextClass) {
		ItemApiLookupImpl<?, ?> lookup = LOOKUPS.computeIfAbsent(id, key -> new ItemApiLookupImpl<>(key, apiClass, contextClass));
		if (lookup.apiClass != apiClass || lookup.contextClass != contextClass) {
			throw new IllegalArgumentException("Lookup " + id + " already exists with other classes");
		}
		return (ItemApiLookup<A, C>) lookup;
	}

	@Override
	public @Nullable A find(class_1799 itemStack, C context) {
		ItemApiProvider<A, C> provider = providers.get(itemStack.method_7909());
		return provider == null ? null : provider.find(itemStack, context);
	}

	@Override
	public void registerForItems(ItemApiProvider<A, C> provider, class_1935... items) {
		for (class_1935 item : items) {
			// A second provider for an item throws here, leaving the call's earlier items
			// registered; Fabric's lookup logs a warning and keeps the first provider.
			if (providers.putIfAbsent(item.method_8389(), provider) != null) {
				throw new IllegalStateException("Lookup " + id + " already has a provider for " + item.method_8389());
			}
		}
	}
}
