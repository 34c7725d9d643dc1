/* Stand-in for RebornCore's reborncore.common.powerSystem.PowerAcceptorBlockEntity: a machine with an energy buffer that cables fill through Team Reborn Energy. */
package reborncore.common.powerSystem;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2591;
import net.minecraft.class_2680;

import reborncore.common.blockentity.MachineBaseBlockEntity;
import team.reborn.energy.api.base.SimpleEnergyStorage;

public abstract class PowerAcceptorBlockEntity extends MachineBaseBlockEntity {
	private final SimpleEnergyStorage energyContainer;
	private long lastTickStored;
	private long powerChange;

	public PowerAcceptorBlockEntity(class_2591<?> type, class_2338 pos, class_2680 state) {
		super(type, pos, state);
		this.energyContainer = new SimpleEnergyStorage(getBaseMaxPower(), getBaseMaxInput(), 0) {
			@Override
			protected void onFinalCommit() {
				method_5431();
			}
		};
	}

	public abstract long getBaseMaxPower();

	public abstract long getBaseMaxInput();

	/** The storage that Team Reborn Energy cables insert into; it gives nothing back out. */
	public SimpleEnergyStorage getEnergyStorage() {
		return energyContainer;
	}

	public long getStored() {
		return energyContainer.amount;
	}

	/** The stored energy is kept between 0 and the capacity. */
	public void setStored(long amount) {
		energyContainer.amount = Math.max(0, Math.min(getMaxStoredPower(), amount));
		method_5431();
	}

	public long getMaxStoredPower() {
		return energyContainer.capacity;
	}

	/** Takes up to amount from the buffer and returns what was taken. */
	public long useEnergy(long amount) {
		long used = Math.max(0, Math.min(amount, energyContainer.amount));
		energyContainer.amount -= used;
		method_5431();
		return used;
	}

	/** The change of the stored energy over the last server tick. */
	public long getPowerChange() {
		return powerChange;
	}

	/** Called once per server tick by the machine's block ticker. */
	public void tick() {
		powerChange = energyContainer.amount - lastTickStored;
		lastTickStored = energyContainer.amount;
	}

	@Override
	public void method_11014(class_2487 nbt) {
		super.method_11014(nbt);
		energyContainer.amount = Math.max(0, Math.min(getMaxStoredPower(), nbt.method_10537("energy")));
		lastTickStored = energyContainer.amount;
	}

	@Override
	protected void method_11007(class_2487 nbt) {
		super.method_11007(nbt);
		nbt.method_10544("energy", energyContainer.amount);
	}
}
