/* Stand-in for Gobber2's main class com.kwpugh.gobber2.Gobber2: holds the configuration and registers the rings, medallions and ingots at boot. */
package com.kwpugh.gobber2;

import com.kwpugh.gobber2.config.GobberConfig;
import com.kwpugh.gobber2.items.medallions.MedallionHealing;
import com.kwpugh.gobber2.items.medallions.MedallionSuffering;
import com.kwpugh.gobber2.items.rings.RingAirWalking;
import com.kwpugh.gobber2.items.rings.RingAttraction;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class Gobber2 implements ModInitializer {
	public static final String MOD_ID = "gobber2";
	public static final GobberConfig CONFIG = new GobberConfig();

	@Override
	public void onInitialize() {
		register("gobber2_medallion_suffering", new MedallionSuffering(new class_1792.class_1793().method_7889(1)));
		register("gobber2_ring_attraction", new RingAttraction(new class_1792.class_1793().method_7889(1)));
		register("gobber2_medallion_healing", new MedallionHealing(new class_1792.class_1793().method_7895(100)));
		register("gobber2_ring_airwalking", new RingAirWalking(new class_1792.class_1793().method_7889(1)));
		// Climbing walls needs collisions, which the stand-in host does not have: a plain item.
		register("gobber2_ring_ascent", new class_1792(new class_1792.class_1793().method_7889(1)));
		for (String id : new String[]{"gobber2_ingot", "gobber2_ingot_nether", "gobber2_ingot_end"}) {
			register(id, new class_1792(new class_1792.class_1793()));
		}
	}

	private static void register(String id, class_1792 item) {
		class_2378.method_10230(class_7923.field_41178, new class_2960(MOD_ID, id), item);
	}
}
