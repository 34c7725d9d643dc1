/* Stand-in for Minecraft 1.20.4's net.minecraft.network.listener.ClientPlayPacketListener (intermediary class_2602): the client side of the loopback. */
package net.minecraft;

public interface class_2602 extends class_2547 {
    void method_11094(class_2622 packet);
}
