/* Stand-in for Fabric API's block lookup internals: providers per block entity type. */
package net.fabricmc.fabric.impl.lookup;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

public final class BlockApiLookupImpl<A, C> implements BlockApiLookup<A, C> {
	private static final Map<class_2960, BlockApiLookupImpl<?, ?>> LOOKUPS = new ConcurrentHashMap<>();

	private final class_2960 id;
	private final Class<A> apiClass;
	private final Class<C> contextClass;
	private final Map<class_2591<?>, BiFunction<class_2586, C, A>> blockEntityProviders = new ConcurrentHashMap<>();
	private final List<BlockApiProvider<A, C>> fallbackProviders = new CopyOnWriteArrayList<>();

	private BlockApiLookupImpl(class_2960 id, Class<A> apiClass, Class<C> contextClass) {
		this.id = id;
		this.apiClass = apiClass;
		this.contextClass = contextClass;
	}

	@SuppressWarnings("unchecked")
	public static <A, C> BlockApiLookup<A, C> get(class_2960 id, Class<A> apiClass, Class<C> contextClass) {
		BlockApiLookupImpl<?, ?> lookup = LOOKUPS.computeIfAbsent(id, key -> new BlockApiLookupImpl<>(key, apiClass, contextClass));
		if (lookup.apiClass != apiClass || lookup.contextClass != contextClass) {
			throw new IllegalArgumentException("Lookup " + id + " already exists with other classes");
		}
		return (BlockApiLookup<A, C>) lookup;
	}

	@Override
	public @Nullable A find(class_1937 world, class_2338 pos, @Nullable class_2680 state, @Nullable class_2586 blockEntity, C context) {
		// A missing state is always read from the world here; Fabric's lookup takes it from the
		// given block entity's cached state when there is one.
		if (state == null) state = world.method_8320(pos);
		if (blockEntity == null) blockEntity = world.method_8321(pos);
		if (blockEntity != null) {
			BiFunction<class_2586, C, A> provider = blockEntityProviders.get(blockEntity.method_11017());
			A found = provider == null ? null : provider.apply(blockEntity, context);
			if (found != null) return found;
		}
		for (BlockApiProvider<A, C> fallback : fallbackProviders) {
			A found = fallback.find(world, pos, state, blockEntity, context);
			if (found != null) return found;
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends class_2586> void registerForBlockEntity(BiFunction<? super T, C, @Nullable A> provider, class_2591<T> blockEntityType) {
		// A second provider for the same type throws here; Fabric's lookup, filing such providers
		// under the type's blocks, only logs a warning and keeps the first.
		if (blockEntityProviders.putIfAbsent(blockEntityType, (blockEntity, context) -> provider.apply((T) blockEntity, context)) != null) {
			throw new IllegalStateException("Lookup " + id + " already has a provider for " + blockEntityType);
		}
	}

	@Override
	public void registerFallback(BlockApiProvider<A, C> fallbackProvider) {
		fallbackProviders.add(fallbackProvider);
	}
}
