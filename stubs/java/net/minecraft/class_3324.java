/* Stand-in for Minecraft 1.20.4's net.minecraft.server.PlayerManager (intermediary class_3324): the online players, and each player's saved data (the inventory) from the level, kept when the player leaves. */
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();
    private final class_2487 savedPlayers;

    /** savedPlayers: each player's saved data by UUID, from a previous run (empty for a new world). */
    public class_3324(class_2487 savedPlayers) {
        this.savedPlayers = savedPlayers.method_10553();
    }

    /** A player enters the game: its saved inventory comes back, it is listed and placed in its world. */
    public void onPlayerConnect(class_3222 player) {
        class_2487 saved = savedPlayers.method_10562(player.method_5845());
        player.method_31548().method_7397(saved.method_10554("Inventory", 10));
        players.add(player);
        player.method_51469().method_8649(player);
    }

    public void method_14611(class_3222 player) {
        if (player.field_7512 != null) player.method_7346();
        savePlayer(player);
        players.remove(player);
        player.method_31472();
    }

    /** Host: every player's saved data, the online players' as they are now. */
    public class_2487 save() {
        players.forEach(this::savePlayer);
        return savedPlayers.method_10553();
    }

    private void savePlayer(class_3222 player) {
        class_2487 nbt = new class_2487();
        nbt.method_10566("Inventory", player.method_31548().method_7384(new class_2499()));
        savedPlayers.method_10566(player.method_5845(), nbt);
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
