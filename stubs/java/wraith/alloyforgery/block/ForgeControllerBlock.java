/* Stand-in for Alloy Forgery's forge controller block: it holds the controller's block entity. */
package wraith.alloyforgery.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_2237;
import net.minecraft.class_2338;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_4970;

/**
 * There is no use handler, so using this block opens no screen, unlike Alloy Forgery's controller.
 */
public class ForgeControllerBlock extends class_2237 {
	private static final MapCodec<ForgeControllerBlock> CODEC = method_54094(ForgeControllerBlock::new);

	public ForgeControllerBlock(class_4970.class_2251 settings) {
		super(settings);
	}

	@Override
	protected MapCodec<? extends class_2237> method_53969() {
		return CODEC;
	}

	@Override
	public class_2464 method_9604(class_2680 state) {
		return class_2464.field_11458;
	}

	@Override
	public class_2586 method_10123(class_2338 pos, class_2680 state) {
		return new ForgeControllerBlockEntity(pos, state);
	}
}
