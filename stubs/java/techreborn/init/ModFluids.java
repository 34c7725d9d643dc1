/* Stand-in for Tech Reborn's techreborn.init.ModFluids: the fluids Tech Reborn registers (those other mods name). */
package techreborn.init;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3611;
import net.minecraft.class_7923;

public final class ModFluids {
	public static final class_3611 COMPRESSED_AIR = register("compressed_air");

	private ModFluids() {
	}

	/** Loads this class, and so registers the fluids; called when Tech Reborn initialises. */
	public static void init() {
	}

	/** A fluid that is only kept in cells and tanks, so it has no bucket. */
	private static class_3611 register(String name) {
		return class_2378.method_10230(class_7923.field_41173, new class_2960("techreborn", name), new class_3611() {
			@Override
			public class_1792 method_15774() {
				return class_1802.field_8162;
			}
		});
	}
}
