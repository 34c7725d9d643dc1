/* Stand-in for Gobber2's medallion of healing: from the main hand it heals its holder, and each point it heals wears it by one. */
package com.kwpugh.gobber2.items.medallions;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

public class MedallionHealing extends class_1792 {
	public MedallionHealing(class_1792.class_1793 settings) {
		super(settings);
	}

	/** Once a second, on the server, a hurt holder gets one point of health back while the medallion is not worn out. */
	@Override
	public void method_7888(class_1799 stack, class_1937 world, class_1297 entity, int slot, boolean selected) {
		if (world.field_9236 || !(entity instanceof class_1657 player) || player.method_6047() != stack || world.method_8510() % 20 != 0
				|| player.method_6032() >= player.method_6063() || stack.method_7919() >= stack.method_7936()) {
			return;
		}
		player.method_6033(player.method_6032() + 1.0F);
		stack.method_7974(stack.method_7919() + 1);
	}
}
