/* Stand-in for Gobber2's com.kwpugh.gobber2.util.PlayerEquipUtil: finds an item in a player's hands or inventory. */
package com.kwpugh.gobber2.util;

import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;

public final class PlayerEquipUtil {
	private PlayerEquipUtil() {
	}

	public static boolean hasItemInInventory(class_1657 player, class_1792 item) {
		return !getItemStackInInventory(player, item).method_7960();
	}

	public static boolean hasItemInMainHand(class_1657 player, class_1792 item) {
		return player.method_6047().method_31574(item);
	}

	public static boolean hasItemInOffHand(class_1657 player, class_1792 item) {
		return player.method_6079().method_31574(item);
	}

	/** The first stack of the item in the player's inventory, or the empty stack. */
	public static class_1799 getItemStackInInventory(class_1657 player, class_1792 item) {
		for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
			class_1799 stack = player.method_31548().method_5438(slot);
			if (stack.method_31574(item)) {
				return stack;
			}
		}
		return class_1799.field_8037;
	}
}
