/* Stand-in for Minecraft 1.20.4's net.minecraft.server.network.ServerLoginNetworkHandler (intermediary class_3248): the server end of a connection while it logs in. */
package net.minecraft;

import net.fabricmc.fabric.api.networking.v1.ServerLoginConnectionEvents;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public class class_3248 {
    private final MinecraftServer server;
    @Nullable
    private class_2561 disconnectReason;

    public class_3248(MinecraftServer server) {
        this.server = server;
    }

    /** Refuses the login with the reason; the connection ends during login. */
    public void method_14380(class_2561 reason) {
        if (disconnectReason != null) return;
        disconnectReason = reason;
        ServerLoginConnectionEvents.DISCONNECT.invoker().onLoginDisconnect(this, server);
    }

    public boolean isDisconnected() {
        return disconnectReason != null;
    }

    @Nullable
    public class_2561 getDisconnectReason() {
        return disconnectReason;
    }
}
