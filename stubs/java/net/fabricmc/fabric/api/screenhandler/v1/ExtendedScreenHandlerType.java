/* Stand-in for Fabric API's net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType: the client builds its handler from the server's opening data. */
package net.fabricmc.fabric.api.screenhandler.v1;

import java.util.Objects;

import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_2540;
import net.minecraft.class_3917;
import net.minecraft.class_7701;

public class ExtendedScreenHandlerType<T extends class_1703> extends class_3917<T> {
	private final ExtendedFactory<T> factory;

	public ExtendedScreenHandlerType(ExtendedFactory<T> factory) {
		super((syncId, inventory) -> null, class_7701.field_40183);
		this.factory = Objects.requireNonNull(factory, "screen handler factory");
	}

	/** Always fails: this type's handlers need the opening data. */
	@Override
	public final T create(int syncId, class_1661 inventory) {
		throw new UnsupportedOperationException("Use ExtendedScreenHandlerType.create(int, PlayerInventory, PacketByteBuf)!");
	}

	/** The client's handler, read from the buffer the server's writeScreenOpeningData filled. */
	public T create(int syncId, class_1661 inventory, class_2540 buf) {
		return factory.create(syncId, inventory, buf);
	}

	@FunctionalInterface
	public interface ExtendedFactory<T extends class_1703> {
		T create(int syncId, class_1661 inventory, class_2540 buf);
	}
}
