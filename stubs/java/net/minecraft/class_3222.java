/* Stand-in for Minecraft 1.20.4's net.minecraft.server.network.ServerPlayerEntity (intermediary class_3222). */
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public class class_3222 extends class_1657 {
    public final MinecraftServer field_13995;
    @Nullable
    public class_3244 field_13987;
    private final class_2985 advancementTracker;
    private final List<class_2561> messages = new ArrayList<>();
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

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        messages.add(message);
    }

    /** The chat and overlay messages sent to this player, oldest first. */
    public List<class_2561> getMessages() {
        return messages;
    }

    /** Creates the handler under a new sync id and makes it the open one. */
    @Override
    public OptionalInt method_17355(@Nullable class_3908 factory) {
        if (factory == null) return OptionalInt.empty();
        if (field_7512 != null) method_7346();
        screenHandlerSyncId = screenHandlerSyncId % 100 + 1;
        class_1703 handler = factory.createMenu(screenHandlerSyncId, method_31548(), this);
        if (handler == null) return OptionalInt.empty();
        field_7512 = handler;
        return OptionalInt.of(screenHandlerSyncId);
    }

    /** Besides the player's own tick: a screen that may no longer be used closes, an open one sends its changes. */
    @Override
    public void method_5773() {
        super.method_5773();
        if (field_7512 != null && !field_7512.method_7597(this)) method_7346();
        if (field_7512 != null) field_7512.method_7623();
    }

    @Override
    public void method_7346() {
        if (field_7512 != null) field_7512.method_7595(this);
        super.method_7346();
    }
}
