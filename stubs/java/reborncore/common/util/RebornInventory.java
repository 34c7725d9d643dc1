/* Stand-in for RebornCore's reborncore.common.util.RebornInventory: a machine's fixed-size inventory that marks its block entity changed. */
package reborncore.common.util;

import net.minecraft.class_1277;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;

import reborncore.common.blockentity.MachineBaseBlockEntity;

public class RebornInventory<T extends MachineBaseBlockEntity> extends class_1277 {
	private final String name;
	private final int stackLimit;
	private final T blockEntity;

	public RebornInventory(int size, String name, int stackLimit, T blockEntity) {
		super(size);
		this.name = name;
		this.stackLimit = stackLimit;
		this.blockEntity = blockEntity;
	}

	@Override
	public int method_5444() {
		return stackLimit;
	}

	@Override
	public void method_5431() {
		super.method_5431();
		if (blockEntity != null) {
			blockEntity.method_5431();
		}
	}

	/** Saves the non-empty slots under the inventory's name as a list of {Slot, stack}. */
	public void write(class_2487 nbt) {
		class_2499 list = new class_2499();
		for (int slot = 0; slot < method_5439(); slot++) {
			class_1799 stack = method_5438(slot);
			if (!stack.method_7960()) {
				class_2487 entry = new class_2487();
				entry.method_10569("Slot", slot);
				stack.method_7953(entry);
				list.add(entry);
			}
		}
		nbt.method_10566(name, list);
	}

	public void read(class_2487 nbt) {
		for (int slot = 0; slot < method_5439(); slot++) {
			super.method_5447(slot, class_1799.field_8037);
		}
		class_2499 list = nbt.method_10554(name, 10);
		for (int i = 0; i < list.size(); i++) {
			class_2487 entry = list.method_10602(i);
			int slot = entry.method_10550("Slot");
			if (slot >= 0 && slot < method_5439()) {
				super.method_5447(slot, class_1799.method_7915(entry));
			}
		}
	}
}
