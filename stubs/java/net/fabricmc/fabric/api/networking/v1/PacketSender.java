/* Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PacketSender: sends to the other side of one connection. */
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

@FunctionalInterface
public interface PacketSender {
	void sendPacket(class_2960 channelName, class_2540 buf);
}
