/* Stand-in for Minecraft 1.20.4's net.minecraft.client.network.ClientPlayNetworkHandler (intermediary class_634): the client end of the in-JVM loopback connection to the integrated server, with the registries and recipes the server sent at join, and what the server's packets do on the client. */
package net.minecraft;

import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.fabricmc.fabric.impl.networking.LoopbackNetworking;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_634 implements class_2602 {
    private static final Logger LOGGER = LoggerFactory.getLogger("ClientPlayNetworkHandler");
    private final class_310 client;
    private final class_5455 registryManager;
    private final class_1863 recipeManager = new class_1863();

    public class_634(class_310 client, class_5455 registryManager) {
        this.client = client;
        this.registryManager = registryManager;
    }

    public class_5455 method_29091() {
        return registryManager;
    }

    public class_1863 method_2877() {
        return recipeManager;
    }

    /** Host: delivers a client packet: the action runs on the server thread with this client's player there, as the server's packet handler would. */
    public void sendToServer(Consumer<class_3222> action) {
        LoopbackNetworking.Connection connection = LoopbackNetworking.connectionOf(client);
        if (connection == null) throw new IllegalStateException("Cannot send packets when not in game!");
        class_3222 player = connection.player();
        player.method_5682().execute(() -> action.accept(player));
    }

    /** Host: the chunk data packet: the block states, then each block entity's initial data (an empty compound is not read). */
    public void loadChunk(Map<class_2338, class_2680> states, Map<class_2338, class_2487> data) {
        states.forEach(this::onBlockUpdate);
        data.forEach((pos, nbt) -> {
            class_2586 blockEntity = client.field_1687.method_8321(pos);
            if (blockEntity != null && !nbt.method_33133()) blockEntity.method_11014(nbt);
        });
    }

    /** Host: the respawn packet: the client's world becomes a new copy of that dimension, and its player moves into it. */
    public void onWorldChange(class_5321<class_1937> key) {
        client.field_1687 = new class_638(this, key);
        client.field_1724.field_6002 = client.field_1687;
    }

    /** Host: the block update packet; the client world's copy takes the state (and makes or drops its block entity). */
    public void onBlockUpdate(class_2338 pos, class_2680 state) {
        client.field_1687.method_8652(pos, state, 19);
    }

    /** The client's copy of the block entity reads the packet's data, if it is of the packet's type. */
    @Override
    public void method_11094(class_2622 packet) {
        class_2586 blockEntity = client.field_1687.method_8321(packet.method_11293());
        if (blockEntity != null && blockEntity.method_11017() == packet.method_11291() && !packet.method_11290().method_33133()) {
            blockEntity.method_11014(packet.method_11290());
        }
    }

    /** Host: the open-screen packet: the client builds its handler (an ExtendedScreenHandlerType's from the opening data) and opens the screen registered for the type. */
    public void openScreen(class_3917<?> type, int syncId, class_2561 title, class_2540 buf) {
        class_1661 inventory = client.field_1724.method_31548();
        class_1703 handler = type instanceof ExtendedScreenHandlerType<?> extended ? extended.create(syncId, inventory, buf) : type.create(syncId, inventory);
        if (!class_3929.open(type, handler, client, title)) LOGGER.warn("Failed to create screen for menu type: {}", class_7923.field_41187.method_10221(type));
    }

    /** Host: the slot update packet: sync id -1 sets the cursor, -2 a slot of the player's inventory, else a slot of the open handler with that id. */
    public void onSlotUpdate(int syncId, int slot, class_1799 stack) {
        class_1703 handler = client.field_1724.field_7512;
        if (syncId == -1) {
            if (handler != null) handler.method_34254(stack);
        } else if (syncId == -2) {
            client.field_1724.method_31548().method_5447(slot, stack);
        } else if (handler != null && handler.field_7763 == syncId) {
            handler.method_7619(slot, 0, stack);
        }
    }

    /** Host: the property update packet, whose value travels as a short. */
    public void onPropertyUpdate(int syncId, int property, short value) {
        class_1703 handler = client.field_1724.field_7512;
        if (handler != null && handler.field_7763 == syncId) handler.method_7606(property, value);
    }

    /** Host: the close-screen packet. */
    public void onCloseScreen() {
        client.field_1724.closeScreen();
    }
}
