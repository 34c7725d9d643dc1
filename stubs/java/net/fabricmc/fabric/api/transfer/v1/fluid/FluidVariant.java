/* Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant: a fluid with its NBT, equal by value. */
package net.fabricmc.fabric.api.transfer.v1.fluid;

import java.util.Objects;

import net.fabricmc.fabric.api.transfer.v1.storage.TransferVariant;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3611;
import net.minecraft.class_3612;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

public final class FluidVariant implements TransferVariant<class_3611> {
	private final class_3611 fluid;
	private final @Nullable class_2487 nbt;

	private FluidVariant(class_3611 fluid, @Nullable class_2487 nbt) {
		this.fluid = fluid;
		this.nbt = nbt;
	}

	public static FluidVariant blank() {
		return of(class_3612.field_15906);
	}

	public static FluidVariant of(class_3611 fluid) {
		return of(fluid, null);
	}

	/** The NBT is copied; the empty fluid never carries NBT. */
	public static FluidVariant of(class_3611 fluid, @Nullable class_2487 nbt) {
		// The fluid is kept as given, so a flowing fluid makes a variant unequal to its still
		// fluid's; Fabric's FluidVariant.of turns a flowing fluid into its still form.
		return new FluidVariant(fluid, nbt == null || fluid == class_3612.field_15906 ? null : nbt.method_10553());
	}

	/** Reads what toNbt wrote; an unknown fluid gives the blank variant. */
	public static FluidVariant fromNbt(class_2487 nbt) {
		class_2960 id = class_2960.method_12829(nbt.method_10558("fluid"));
		if (id == null) return blank();
		return of(class_7923.field_41173.method_10223(id), nbt.method_10545("tag") ? nbt.method_10562("tag") : null);
	}

	public class_3611 getFluid() {
		return fluid;
	}

	@Override
	public boolean isBlank() {
		return fluid == class_3612.field_15906;
	}

	@Override
	public class_2487 toNbt() {
		class_2487 result = new class_2487();
		result.method_10582("fluid", class_7923.field_41173.method_10221(fluid).toString());
		if (nbt != null) result.method_10566("tag", nbt.method_10553());
		return result;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof FluidVariant variant && variant.fluid == fluid && Objects.equals(variant.nbt, nbt);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fluid, nbt);
	}

	@Override
	public String toString() {
		return "FluidVariant{fluid=" + class_7923.field_41173.method_10221(fluid) + ", tag=" + nbt + '}';
	}
}
