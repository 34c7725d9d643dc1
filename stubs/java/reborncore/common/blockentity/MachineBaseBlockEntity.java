/* Stand-in for RebornCore's reborncore.common.blockentity.MachineBaseBlockEntity: a machine block entity with four upgrade slots whose upgrades set its speed and power multipliers. */
package reborncore.common.blockentity;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_7923;

import reborncore.api.blockentity.IUpgrade;
import reborncore.common.util.RebornInventory;

public class MachineBaseBlockEntity extends class_2586 {
	/** The speed multiplier never passes this, so a recipe always takes some time. */
	public static final double MAX_SPEED_MULTIPLIER = 0.975;

	private final RebornInventory<MachineBaseBlockEntity> upgradeInventory = new RebornInventory<>(4, "Upgrades", 1, this);
	private double speedMultiplier;
	private double powerMultiplier = 1;

	public MachineBaseBlockEntity(class_2591<?> type, class_2338 pos, class_2680 state) {
		super(type, pos, state);
	}

	public RebornInventory<MachineBaseBlockEntity> getUpgradeInventory() {
		return upgradeInventory;
	}

	/** Applies the upgrades in the upgrade slots from scratch. */
	public void resetUpgrades() {
		speedMultiplier = 0;
		powerMultiplier = 1;
		for (int slot = 0; slot < upgradeInventory.method_5439(); slot++) {
			class_1799 stack = upgradeInventory.method_5438(slot);
			if (stack.method_7909() instanceof IUpgrade upgrade) {
				upgrade.process(this, stack);
			}
		}
	}

	public void addSpeedMultiplier(double amount) {
		speedMultiplier = Math.min(MAX_SPEED_MULTIPLIER, speedMultiplier + amount);
	}

	/** Each power upgrade multiplies the power use by 1 + amount. */
	public void addPowerMultiplier(double amount) {
		powerMultiplier *= 1 + amount;
	}

	public double getSpeedMultiplier() {
		resetUpgrades();
		return speedMultiplier;
	}

	public double getPowerMultiplier() {
		resetUpgrades();
		return powerMultiplier;
	}

	/**
	 * Plain rule of the stand-in host, which builds no structures: a multiblock counts as built
	 * when a machine casing block sits directly under its controller.
	 */
	public boolean isMultiblockValid() {
		if (field_11863 == null) {
			return false;
		}
		return class_7923.field_41175.method_10221(field_11863.method_8320(field_11867.method_10074()).method_26204())
				.method_12832().endsWith("machine_casing");
	}

	@Override
	public void method_11014(class_2487 nbt) {
		super.method_11014(nbt);
		upgradeInventory.read(nbt);
	}

	@Override
	protected void method_11007(class_2487 nbt) {
		super.method_11007(nbt);
		upgradeInventory.write(nbt);
	}
}
