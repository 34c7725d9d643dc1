/* Stand-in for Minecraft 1.20.4's net.minecraft.client.network.ClientPlayerInteractionManager (intermediary class_636): screen button presses and slot clicks, carried to the server handler over the loopback. */
package net.minecraft;

public class class_636 {
    private final class_634 networkHandler;

    public class_636(class_310 client, class_634 networkHandler) {
        this.networkHandler = networkHandler;
    }

    /** The server presses the button only on the open handler with that sync id that the player may still use. */
    public void method_2900(int syncId, int buttonId) {
        networkHandler.sendToServer(player -> {
            class_1703 handler = player.field_7512;
            if (handler != null && handler.field_7763 == syncId && handler.method_7597(player) && handler.method_7604(player, buttonId)) {
                handler.method_7623();
            }
        });
    }

    /** The click runs on the client handler at once, then on the server handler, which syncs the result back. */
    public void method_2906(int syncId, int slotId, int button, class_1713 actionType, class_1657 player) {
        class_1703 handler = player.field_7512;
        if (handler == null || handler.field_7763 != syncId) return;
        handler.method_7593(slotId, button, actionType, player);
        networkHandler.sendToServer(serverPlayer -> {
            class_1703 serverHandler = serverPlayer.field_7512;
            if (serverHandler == null || serverHandler.field_7763 != syncId || !serverHandler.method_7597(serverPlayer)) return;
            serverHandler.method_7593(slotId, button, actionType, serverPlayer);
            serverHandler.method_7623();
        });
    }
}
