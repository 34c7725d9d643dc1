/* Stand-in for Minecraft 1.20.4's net.minecraft.network.packet.Packet (intermediary class_2596); the loopback hands packets over as objects. */
package net.minecraft;

public interface class_2596<T extends class_2547> {
    void method_11054(T listener);
}
