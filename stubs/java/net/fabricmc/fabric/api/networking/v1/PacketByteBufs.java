/* Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PacketByteBufs. */
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.class_2540;

public final class PacketByteBufs {
	private PacketByteBufs() {
	}

	/** A new buffer with nothing in it; reading from it fails. */
	public static class_2540 empty() {
		return new class_2540(Unpooled.buffer(0, 0));
	}

	public static class_2540 create() {
		return new class_2540(Unpooled.buffer());
	}

	/** A buffer holding a copy of the readable bytes of the given one. */
	public static class_2540 copy(ByteBuf buf) {
		return new class_2540(buf);
	}
}
