/* Stand-in for Tech Reborn's techreborn.items.DynamicCellItem: the cell, which holds one bucket of a fluid named in its NBT. */
package techreborn.items;

import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3611;
import net.minecraft.class_3612;
import net.minecraft.class_7923;

import techreborn.init.TRContent;

public class DynamicCellItem extends class_1792 {
	/** A cell holds one bucket. */
	public static final long CAPACITY = 81000;
	private static final String FLUID_KEY = "fluid";

	public DynamicCellItem() {
		super(new class_1792.class_1793().method_7889(16));
	}

	public static class_1799 getEmptyCell(int amount) {
		return new class_1799(TRContent.CELL, amount);
	}

	/** Cells of the fluid; the empty fluid gives empty cells. */
	public static class_1799 getCellWithFluid(class_3611 fluid, int stackSize) {
		class_1799 stack = getEmptyCell(stackSize);
		if (fluid != class_3612.field_15906) {
			stack.method_7948().method_10582(FLUID_KEY, class_7923.field_41173.method_10221(fluid).toString());
		}
		return stack;
	}

	/** The fluid in the cell; an empty cell, or one naming an unknown fluid, gives the empty fluid. */
	public class_3611 getFluid(class_1799 stack) {
		class_2487 nbt = stack.method_7969();
		if (nbt == null || !nbt.method_10573(FLUID_KEY, 8)) {
			return class_3612.field_15906;
		}
		class_2960 id = class_2960.method_12829(nbt.method_10558(FLUID_KEY));
		return id == null ? class_3612.field_15906 : class_7923.field_41173.method_10223(id);
	}

	/**
	 * The fluid storage of one cell in a slot: filling or emptying it takes or gives a whole
	 * bucket and swaps the cell in the slot for a filled or an empty one.
	 */
	public static class CellStorage implements SingleSlotStorage<FluidVariant> {
		private final ContainerItemContext context;

		public CellStorage(ContainerItemContext context) {
			this.context = context;
		}

		private class_3611 fluid() {
			return TRContent.CELL.getFluid(context.getItemVariant().toStack());
		}

		@Override
		public long insert(FluidVariant resource, long maxAmount, TransactionContext transaction) {
			if (maxAmount < CAPACITY || resource.isBlank() || fluid() != class_3612.field_15906) {
				return 0;
			}
			return context.exchange(ItemVariant.of(getCellWithFluid(resource.getFluid(), 1)), 1, transaction) == 1 ? CAPACITY : 0;
		}

		@Override
		public long extract(FluidVariant resource, long maxAmount, TransactionContext transaction) {
			if (maxAmount < CAPACITY || resource.isBlank() || fluid() != resource.getFluid()) {
				return 0;
			}
			return context.exchange(ItemVariant.of(getEmptyCell(1)), 1, transaction) == 1 ? CAPACITY : 0;
		}

		@Override
		public boolean isResourceBlank() {
			return fluid() == class_3612.field_15906;
		}

		@Override
		public FluidVariant getResource() {
			return isResourceBlank() ? FluidVariant.blank() : FluidVariant.of(fluid());
		}

		@Override
		public long getAmount() {
			return isResourceBlank() ? 0 : CAPACITY;
		}

		@Override
		public long getCapacity() {
			return CAPACITY;
		}
	}
}
