/* Stand-in for Gobber2's com.kwpugh.gobber2.items.medallions.MedallionSuffering: from the off hand it hurts the hostile mobs around its holder. */
package com.kwpugh.gobber2.items.medallions;

import com.kwpugh.gobber2.Gobber2;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

public class MedallionSuffering extends class_1792 {
	public MedallionSuffering(class_1792.class_1793 settings) {
		super(settings);
	}

	/** Once a second, on the server, each living hostile mob in range takes the configured damage. */
	@Override
	public void method_7888(class_1799 stack, class_1937 world, class_1297 entity, int slot, boolean selected) {
		if (world.field_9236 || !(entity instanceof class_1657 player) || player.method_6079() != stack || world.method_8510() % 20 != 0) {
			return;
		}
		int range = Gobber2.CONFIG.GENERAL.medallionSufferingRange;
		for (class_1588 mob : world.method_8390(class_1588.class, player.method_5829().method_1009(range, 2.0D, range), class_1297::method_5805)) {
			mob.method_5643(player.method_48923().method_48802(player), Gobber2.CONFIG.GENERAL.medallionSufferingDamage);
		}
	}

	@Override
	public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> tooltip, class_1836 context) {
		tooltip.add(class_2561.method_43471("item.gobber2.gobber2_medallion_suffering.tip1"));
	}
}
