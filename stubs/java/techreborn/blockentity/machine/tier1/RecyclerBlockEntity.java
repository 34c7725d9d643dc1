/* Stand-in for Tech Reborn's techreborn.blockentity.machine.tier1.RecyclerBlockEntity: only the recycler's rule of what it accepts. */
package techreborn.blockentity.machine.tier1;

import net.minecraft.class_1799;

import techreborn.init.TRContent;

public final class RecyclerBlockEntity {
	private RecyclerBlockEntity() {
	}

	/** Any item can be recycled except scrap itself. */
	public static boolean canRecycle(class_1799 stack) {
		return !stack.method_7960() && !stack.method_31574(TRContent.SCRAP);
	}
}
