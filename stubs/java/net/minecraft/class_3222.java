/* Stand-in for Minecraft 1.20.4's net.minecraft.server.network.ServerPlayerEntity (intermediary class_3222): its screens and inventory reach its client over the loopback. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public class class_3222 extends class_1657 {
    public final MinecraftServer field_13995;
    @Nullable
    public class_3244 field_13987;
    private final class_2985 advancementTracker;
    private final List<class_1799> sentInventory = new ArrayList<>(Collections.nCopies(41, class_1799.field_8037));
    /** Sends an open handler's changes to the client, as the vanilla packets do (a property as a short). */
    private final class_5916 syncHandler = new class_5916() {
        @Override
        public void updateSlot(class_1703 handler, int slot, class_1799 stack) {
            send(client -> client.onSlotUpdate(handler.field_7763, slot, stack));
        }

        @Override
        public void updateCursorStack(class_1703 handler, class_1799 stack) {
            send(client -> client.onSlotUpdate(-1, -1, stack));
        }

        @Override
        public void updateProperty(class_1703 handler, int property, int value) {
            send(client -> client.onPropertyUpdate(handler.field_7763, property, (short) value));
        }
    };
    private int screenHandlerSyncId;

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, class_2338.field_10980, 0.0F, profile);
        this.field_13995 = server;
        this.advancementTracker = new class_2985(this);
    }

    @Override
    public boolean method_7325() {
        return false;
    }

    @Override
    public boolean method_7337() {
        return method_31549().field_7477;
    }

    public class_3218 method_51469() {
        return (class_3218) method_37908();
    }

    @Override
    public MinecraftServer method_5682() {
        return field_13995;
    }

    public class_2985 method_14236() {
        return advancementTracker;
    }

    /**
     * Creates the handler under a new sync id and makes it the open one. The client is sent the
     * type, the title and the opening data an ExtendedScreenHandlerFactory writes, then the
     * handler's whole state.
     */
    @Override
    public OptionalInt method_17355(@Nullable class_3908 factory) {
        if (factory == null) return OptionalInt.empty();
        if (field_7512 != null) method_7346();
        screenHandlerSyncId = screenHandlerSyncId % 100 + 1;
        class_1703 handler = factory.createMenu(screenHandlerSyncId, method_31548(), this);
        if (handler == null) return OptionalInt.empty();
        class_2540 buf = PacketByteBufs.create();
        if (factory instanceof ExtendedScreenHandlerFactory extended) extended.writeScreenOpeningData(this, buf);
        class_3917<?> type = handler.method_17358();
        class_2561 title = factory.method_5476();
        send(client -> client.openScreen(type, handler.field_7763, title, buf));
        field_7512 = handler;
        handler.method_34248(syncHandler);
        return OptionalInt.of(handler.field_7763);
    }

    /** Besides the player's own tick: the inventory's changes go to the client, a screen that may no longer be used closes, an open one sends its changes. */
    @Override
    public void method_5773() {
        super.method_5773();
        sendInventoryChanges();
        if (field_7512 != null && !field_7512.method_7597(this)) method_7346();
        if (field_7512 != null) field_7512.method_7623();
    }

    /** Closes the open handler, and the client's screen with it. */
    @Override
    public void method_7346() {
        send(class_634::onCloseScreen);
        method_14247();
    }

    /** Closes the open handler on the server only, as when the client closed its screen. */
    public void method_14247() {
        if (field_7512 != null) field_7512.method_7595(this);
        super.method_7346();
    }

    /**
     * Host: breaks a block as the server's interaction manager does. Fabric's
     * PlayerBlockBreakEvents.BEFORE may cancel it, and the client is then sent the block back;
     * otherwise the block is removed and, out of creative, drops what it drops where it stood.
     */
    public boolean breakBlock(class_2338 pos) {
        class_3218 world = method_51469();
        class_2680 state = world.method_8320(pos);
        class_2586 blockEntity = world.method_8321(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(world, this, pos, state, blockEntity)) {
            world.method_8413(pos, state, state, 3);
            return false;
        }
        if (state.method_26215() || !world.method_8652(pos, class_2246.field_10124.method_9564(), 3)) return false;
        if (method_7337()) return true;
        for (class_1799 drop : class_2248.method_9609(state, world, pos, blockEntity, this, method_6047())) {
            class_1264.method_5449(world, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, drop);
        }
        return true;
    }

    /**
     * Host: the player goes into another world, as through a portal, keeping its position: it
     * leaves this world's entities for the other's, and its client is given that world, as the
     * respawn packet does, and its loaded chunks.
     */
    public void changeWorld(class_3218 world) {
        method_37908().removeEntity(this);
        world.method_8649(this);
        send(client -> client.onWorldChange(world.method_27983()));
        if (field_13987 != null) field_13987.sendChunks();
    }

    /** The inventory's changed slots go to the client, as the player's own screen handler keeps it in sync. */
    private void sendInventoryChanges() {
        class_1661 inventory = method_31548();
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (class_1799.method_7973(sentInventory.get(slot), stack)) continue;
            class_1799 copy = stack.method_7972();
            sentInventory.set(slot, copy);
            int index = slot;
            send(client -> client.onSlotUpdate(-2, index, copy.method_7972()));
        }
    }

    private void send(Consumer<class_634> packet) {
        if (field_13987 != null) field_13987.send(packet);
    }
}
