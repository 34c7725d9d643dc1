/* Stand-in for RebornCore's reborncore.common.recipes.RecipeCrafter: runs a machine's recipes over its inventory and places the outputs in the output slots. */
package reborncore.common.recipes;

import net.minecraft.class_1799;

import reborncore.common.util.RebornInventory;

public class RecipeCrafter {
	public RebornInventory<?> inventory;
	public int[] inputSlots;
	public int[] outputSlots;

	public RecipeCrafter(RebornInventory<?> inventory, int[] inputSlots, int[] outputSlots) {
		this.inventory = inventory;
		this.inputSlots = inputSlots;
		this.outputSlots = outputSlots;
	}

	/** Places a recipe output in the slot, merging with the same item there; an output that does not fit is not placed. */
	public void fitStack(class_1799 stack, int slot) {
		class_1799 present = inventory.method_5438(slot);
		if (stack.method_7960()) {
			return;
		}
		if (present.method_7960()) {
			inventory.method_5447(slot, stack.method_7972());
		} else if (class_1799.method_31577(present, stack) && present.method_7947() + stack.method_7947() <= present.method_7914()) {
			present.method_7933(stack.method_7947());
			inventory.method_5431();
		}
	}
}
