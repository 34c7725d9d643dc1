/* Stand-in for Tech Reborn's techreborn.items.UpgradeItem: a machine upgrade; the overclocker makes a machine faster and hungrier. */
package techreborn.items;

import net.minecraft.class_1792;
import net.minecraft.class_1799;

import reborncore.api.blockentity.IUpgrade;
import reborncore.common.blockentity.MachineBaseBlockEntity;

import techreborn.config.TechRebornConfig;
import techreborn.init.TRContent;

public class UpgradeItem extends class_1792 implements IUpgrade {
	private final TRContent.Upgrades type;

	public UpgradeItem(TRContent.Upgrades type) {
		super(new class_1792.class_1793().method_7889(16));
		this.type = type;
	}

	@Override
	public void process(MachineBaseBlockEntity machine, class_1799 stack) {
		// Only the overclocker acts here; Tech Reborn's other upgrades also change the machine.
		if (type == TRContent.Upgrades.OVERCLOCKER) {
			machine.addSpeedMultiplier(TechRebornConfig.overclockerSpeed);
			machine.addPowerMultiplier(TechRebornConfig.overclockerPower);
		}
	}
}
