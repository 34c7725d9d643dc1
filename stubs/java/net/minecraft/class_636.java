/* Stand-in for Minecraft 1.20.4's net.minecraft.client.network.ClientPlayerInteractionManager (intermediary class_636): the player's actions (using items and blocks, breaking, sneaking, screen button presses and slot clicks), carried to the server over the loopback. */
package net.minecraft;

public class class_636 {
    private final class_634 networkHandler;

    public class_636(class_310 client, class_634 networkHandler) {
        this.networkHandler = networkHandler;
    }

    /** Uses the held item on a block in the client world, as vanilla predicts it, then on the server. */
    public class_1269 method_2896(class_746 player, class_1268 hand, class_3965 hit) {
        class_1269 result = player.useOnBlock(hand, hit);
        networkHandler.sendToServer(serverPlayer -> serverPlayer.useOnBlock(hand, hit));
        return result;
    }

    /** Uses the held item on the client, then on the server. */
    public class_1269 method_2919(class_1657 player, class_1268 hand) {
        class_1269 result = player.useItem(hand);
        networkHandler.sendToServer(serverPlayer -> serverPlayer.useItem(hand));
        return result;
    }

    /** Host: breaks the block; the server decides, and the client world hears the outcome. */
    public void breakBlock(class_2338 pos) {
        networkHandler.sendToServer(serverPlayer -> serverPlayer.breakBlock(pos));
    }

    /** Host: the player starts or stops sneaking, here and on the server. */
    public void sneak(class_1657 player, boolean sneaking) {
        player.method_5660(sneaking);
        networkHandler.sendToServer(serverPlayer -> serverPlayer.method_5660(sneaking));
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
