/* Stand-in for Team Reborn Energy's team.reborn.energy.api.base.SimpleEnergyItem: an item that keeps its energy in the stack's NBT. */
package team.reborn.energy.api.base;

import net.minecraft.class_1799;
import net.minecraft.class_2487;

public interface SimpleEnergyItem {
	String ENERGY_KEY = "energy";

	long getEnergyCapacity(class_1799 stack);

	long getEnergyMaxInput(class_1799 stack);

	default long getStoredEnergy(class_1799 stack) {
		class_2487 nbt = stack.method_7969();
		return nbt == null ? 0L : nbt.method_10537(ENERGY_KEY);
	}

	default void setStoredEnergy(class_1799 stack, long newAmount) {
		if (newAmount <= 0) {
			class_2487 nbt = stack.method_7969();
			if (nbt != null) {
				nbt.method_10551(ENERGY_KEY);
			}
		} else {
			stack.method_7948().method_10544(ENERGY_KEY, newAmount);
		}
	}
}
