/* Stand-in for Fabric API's net.fabricmc.fabric.api.item.v1.FabricItem: hooks every Item (class_1792) offers. */
package net.fabricmc.fabric.api.item.v1;

import net.minecraft.class_1792;
import net.minecraft.class_1799;

public interface FabricItem {
	/** What stays in the crafting grid after the stack is used; by default the item's vanilla remainder. */
	default class_1799 getRecipeRemainder(class_1799 stack) {
		class_1792 item = (class_1792) this;
		return item.method_7857() ? new class_1799(item.method_7858()) : class_1799.field_8037;
	}
}
