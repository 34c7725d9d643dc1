/* Stand-in for Gobber2's com.kwpugh.gobber2.api.HandTickable: an item that acts every tick while a player holds it. */
package com.kwpugh.gobber2.api;

import net.minecraft.class_1657;
import net.minecraft.class_1799;

public interface HandTickable {
	void tickHand(class_1799 stack, class_1657 player);
}
