/* Stand-in for Fabric API's net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents; the host fires BEFORE when a player breaks a block. */
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;

import org.jetbrains.annotations.Nullable;

public final class PlayerBlockBreakEvents {
	private PlayerBlockBreakEvents() {
	}

	/** Called before a block is broken; the first listener that returns false cancels the break. */
	public static final Event<Before> BEFORE = EventFactory.createArrayBacked(Before.class,
			listeners -> (world, player, pos, state, blockEntity) -> {
				for (Before listener : listeners) {
					if (!listener.beforeBlockBreak(world, player, pos, state, blockEntity)) return false;
				}
				return true;
			});

	@FunctionalInterface
	public interface Before {
		boolean beforeBlockBreak(class_1937 world, class_1657 player, class_2338 pos, class_2680 state, @Nullable class_2586 blockEntity);
	}
}
