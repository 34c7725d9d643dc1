/* Stand-in for RebornCore's reborncore.api.blockentity.IUpgrade: an item that changes a machine while it sits in one of the machine's upgrade slots. */
package reborncore.api.blockentity;

import net.minecraft.class_1799;

import reborncore.common.blockentity.MachineBaseBlockEntity;

public interface IUpgrade {
	void process(MachineBaseBlockEntity machine, class_1799 stack);
}
