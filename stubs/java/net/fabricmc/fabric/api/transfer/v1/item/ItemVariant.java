/* Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.item.ItemVariant: an item with its NBT, equal by value. */
package net.fabricmc.fabric.api.transfer.v1.item;

import java.util.Objects;

import net.fabricmc.fabric.api.transfer.v1.storage.TransferVariant;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1935;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

public final class ItemVariant implements TransferVariant<class_1792> {
	private final class_1792 item;
	private final @Nullable class_2487 nbt;

	private ItemVariant(class_1792 item, @Nullable class_2487 nbt) {
		this.item = item;
		this.nbt = nbt;
	}

	public static ItemVariant blank() {
		return of(class_1802.field_8162);
	}

	public static ItemVariant of(class_1799 stack) {
		return of(stack.method_7909(), stack.method_7969());
	}

	public static ItemVariant of(class_1935 item) {
		return of(item, null);
	}

	/** The NBT is copied; air never carries NBT. */
	public static ItemVariant of(class_1935 item, @Nullable class_2487 nbt) {
		class_1792 asItem = item.method_8389();
		// Each call makes a new object, so variants compare only by equals; Fabric's
		// ItemVariant.of hands back one cached variant per item when there is no NBT.
		return new ItemVariant(asItem, nbt == null || asItem == class_1802.field_8162 ? null : nbt.method_10553());
	}

	/** Reads what toNbt wrote; an unknown item gives the blank variant. */
	public static ItemVariant fromNbt(class_2487 nbt) {
		class_2960 id = class_2960.method_12829(nbt.method_10558("item"));
		if (id == null) return blank();
		return of(class_7923.field_41178.method_10223(id), nbt.method_10545("tag") ? nbt.method_10562("tag") : null);
	}

	/** True if the stack has this variant's item and NBT. */
	public boolean matches(class_1799 stack) {
		return stack.method_7909() == item && Objects.equals(stack.method_7969(), nbt);
	}

	public class_1799 toStack() {
		return toStack(1);
	}

	public class_1799 toStack(int count) {
		if (isBlank()) return class_1799.field_8037;
		class_1799 stack = new class_1799(item, count);
		stack.method_7980(nbt == null ? null : nbt.method_10553());
		return stack;
	}

	@Override
	public boolean isBlank() {
		return item == class_1802.field_8162;
	}

	@Override
	public class_2487 toNbt() {
		class_2487 result = new class_2487();
		result.method_10582("item", class_7923.field_41178.method_10221(item).toString());
		if (nbt != null) result.method_10566("tag", nbt.method_10553());
		return result;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ItemVariant variant && variant.item == item && Objects.equals(variant.nbt, nbt);
	}

	@Override
	public int hashCode() {
		return Objects.hash(item, nbt);
	}

	@Override
	public String toString() {
		return "ItemVariant{item=" + class_7923.field_41178.method_10221(item) + ", tag=" + nbt + '}';
	}
}
