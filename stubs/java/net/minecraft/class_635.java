/* Stand-in for Minecraft 1.20.4's net.minecraft.client.network.ClientLoginNetworkHandler (intermediary class_635): the client end of a login over the in-JVM loopback; Fabric's login networking does the query work. */
package net.minecraft;

public class class_635 {
}
