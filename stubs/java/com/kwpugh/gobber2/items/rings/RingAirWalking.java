/* Stand-in for Gobber2's ring of air walking: while held, its holder no longer falls. */
package com.kwpugh.gobber2.items.rings;

import com.kwpugh.gobber2.api.HandTickable;

import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;

public class RingAirWalking extends class_1792 implements HandTickable {
	public RingAirWalking(class_1792.class_1793 settings) {
		super(settings);
	}

	@Override
	public void tickHand(class_1799 stack, class_1657 player) {
		player.method_5875(true);
	}
}
