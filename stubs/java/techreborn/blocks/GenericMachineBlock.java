/* Stand-in for Tech Reborn's machine block: a block that holds its machine's block entity and ticks it on the server. */
package techreborn.blocks;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2338;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

import reborncore.common.powerSystem.PowerAcceptorBlockEntity;

public class GenericMachineBlock extends class_2237 {
	private final class_2591.class_5559<? extends class_2586> blockEntityFactory;

	public GenericMachineBlock(class_4970.class_2251 settings, class_2591.class_5559<? extends class_2586> blockEntityFactory) {
		super(settings);
		this.blockEntityFactory = blockEntityFactory;
	}

	@Override
	protected MapCodec<? extends class_2237> method_53969() {
		return MapCodec.unit(this);
	}

	@Override
	public class_2464 method_9604(class_2680 state) {
		return class_2464.field_11458;
	}

	@Nullable
	@Override
	public class_2586 method_10123(class_2338 pos, class_2680 state) {
		return blockEntityFactory.create(pos, state);
	}

	@Nullable
	@Override
	public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
		if (world.field_9236) {
			return null;
		}
		return (tickWorld, pos, tickState, blockEntity) -> {
			if (blockEntity instanceof PowerAcceptorBlockEntity machine) {
				machine.tick();
			}
		};
	}
}
