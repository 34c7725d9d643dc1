/* Stand-in for Minecraft 1.20.4's net.minecraft.server.PlayerManager (intermediary class_3324). */
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    /** A player enters the game: listed, and placed in its world. */
    public void onPlayerConnect(class_3222 player) {
        players.add(player);
        player.method_51469().method_8649(player);
    }

    public void method_14611(class_3222 player) {
        if (player.field_7512 != null) player.method_7346();
        players.remove(player);
        player.method_31472();
    }

    public List<class_3222> method_14571() {
        return players;
    }

    @Nullable
    public class_3222 method_14602(UUID uuid) {
        for (class_3222 player : players) if (player.method_5667().equals(uuid)) return player;
        return null;
    }
}
