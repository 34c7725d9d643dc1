/* Stand-in for Gobber2's ring of attraction: anywhere in the inventory it gathers the item entities around its holder. */
package com.kwpugh.gobber2.items.rings;

import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

public class RingAttraction extends class_1792 {
	private static final double RANGE = 8.0D;

	public RingAttraction(class_1792.class_1793 settings) {
		super(settings);
	}

	/** On the server, item entities within range go into the holder's inventory as far as they fit. */
	@Override
	public void method_7888(class_1799 stack, class_1937 world, class_1297 entity, int slot, boolean selected) {
		if (world.field_9236 || !(entity instanceof class_1657 player)) {
			return;
		}
		for (class_1542 item : world.method_8390(class_1542.class, player.method_5829().method_1014(RANGE), class_1297::method_5805)) {
			class_1799 picked = item.method_6983().method_7972();
			player.method_31548().method_7394(picked);
			if (picked.method_7960()) {
				item.method_31472();
			} else {
				item.method_6979(picked);
			}
		}
	}
}
