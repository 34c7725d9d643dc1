/* Stand-in for Alloy Forgery's wraith.alloyforgery.forges.ForgeFuelRegistry: the items a forge burns. */
package wraith.alloyforgery.forges;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1792;

import org.jetbrains.annotations.Nullable;

public final class ForgeFuelRegistry {
	private static final Map<class_1792, FuelDefinition> FUELS = new HashMap<>();

	private ForgeFuelRegistry() {
	}

	public static void register(class_1792 item, FuelDefinition fuel) {
		FUELS.put(item, fuel);
	}

	/** The item's fuel entry, or null when the forge does not burn it. */
	@Nullable
	public static FuelDefinition getFuelForItem(class_1792 item) {
		return FUELS.get(item);
	}
}
