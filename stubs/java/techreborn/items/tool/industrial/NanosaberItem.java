/* Stand-in for Tech Reborn's nanosaber, techreborn.items.tool.industrial.NanosaberItem: an electric sword that keeps its charge in the stack. */
package techreborn.items.tool.industrial;

import net.minecraft.class_1792;
import net.minecraft.class_1799;

import team.reborn.energy.api.base.SimpleEnergyItem;

public class NanosaberItem extends class_1792 implements SimpleEnergyItem {
	public NanosaberItem() {
		super(new class_1792.class_1793().method_7889(1));
	}

	@Override
	public long getEnergyCapacity(class_1799 stack) {
		return 4_000L;
	}

	@Override
	public long getEnergyMaxInput(class_1799 stack) {
		return 500L;
	}
}
