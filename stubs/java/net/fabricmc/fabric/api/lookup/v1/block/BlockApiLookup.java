/* Stand-in for Fabric API's net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup: finds an API object (a storage...) for a block in a world. */
package net.fabricmc.fabric.api.lookup.v1.block;

import java.util.function.BiFunction;

import net.fabricmc.fabric.impl.lookup.BlockApiLookupImpl;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

public interface BlockApiLookup<A, C> {
	/** The lookup with this id, created on first use; the same id always gives the same lookup. */
	static <A, C> BlockApiLookup<A, C> get(class_2960 lookupId, Class<A> apiClass, Class<C> contextClass) {
		return BlockApiLookupImpl.get(lookupId, apiClass, contextClass);
	}

	/** The state and block entity may be null; they are then read from the world. */
	@Nullable
	A find(class_1937 world, class_2338 pos, @Nullable class_2680 state, @Nullable class_2586 blockEntity, C context);

	default @Nullable A find(class_1937 world, class_2338 pos, C context) {
		return find(world, pos, null, null, context);
	}

	<T extends class_2586> void registerForBlockEntity(BiFunction<? super T, C, @Nullable A> provider, class_2591<T> blockEntityType);

	/** Asked, in order, when no provider registered for the block entity's type gives an object. */
	void registerFallback(BlockApiProvider<A, C> fallbackProvider);

	@FunctionalInterface
	interface BlockApiProvider<A, C> {
		@Nullable
		A find(class_1937 world, class_2338 pos, class_2680 state, @Nullable class_2586 blockEntity, C context);
	}
}
