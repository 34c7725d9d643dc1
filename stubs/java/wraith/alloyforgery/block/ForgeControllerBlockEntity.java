/* Stand-in for Alloy Forgery's wraith.alloyforgery.block.ForgeControllerBlockEntity: the controller of a forge, holding its fuel. */
package wraith.alloyforgery.block;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;

import wraith.alloyforgery.AlloyForgery;
import wraith.alloyforgery.forges.ForgeDefinition;

public class ForgeControllerBlockEntity extends class_2586 {
	private final ForgeDefinition forgeDefinition;
	private float fuel;

	public ForgeControllerBlockEntity(class_2338 pos, class_2680 state) {
		super(AlloyForgery.FORGE_CONTROLLER_BLOCK_ENTITY, pos, state);
		this.forgeDefinition = AlloyForgery.FORGE_DEFINITION;
	}

	public ForgeDefinition getForgeDefinition() {
		return forgeDefinition;
	}

	/**
	 * Plain rule of the stand-in host, which builds no structures: the forge counts as built when
	 * a block (not air) sits directly under its controller.
	 */
	public boolean verifyMultiblock() {
		return field_11863 != null && !field_11863.method_8320(field_11867.method_10074()).method_26215();
	}

	public boolean canAddFuel(int fuel) {
		return this.fuel + fuel <= forgeDefinition.fuelCapacity();
	}

	public void addFuel(int fuel) {
		this.fuel += fuel;
		method_5431();
	}

	public int getMaxFuel() {
		return forgeDefinition.fuelCapacity();
	}

	@Override
	public void method_11014(class_2487 nbt) {
		super.method_11014(nbt);
		fuel = nbt.method_10550("Fuel");
	}

	@Override
	protected void method_11007(class_2487 nbt) {
		super.method_11007(nbt);
		nbt.method_10569("Fuel", Math.round(fuel));
	}
}
