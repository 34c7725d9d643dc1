/* Stand-in for Minecraft 1.20.4's net.minecraft.server.world.ServerWorld (intermediary class_3218). */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final class_3215 chunkManager = new class_3215(this);
    private final class_26 persistentStateManager;

    /** savedStates: the world's persistent states from a previous run, by id (empty for a new world). */
    public class_3218(MinecraftServer server, class_5321<class_1937> registryKey, Map<String, class_2487> savedStates) {
        super(registryKey, false);
        this.server = server;
        this.persistentStateManager = new class_26(savedStates);
    }

    @Override
    public MinecraftServer method_8503() {
        return server;
    }

    public class_3215 method_14178() {
        return chunkManager;
    }

    public class_26 method_17983() {
        return persistentStateManager;
    }

    @Override
    public class_1863 method_8433() {
        return server.method_3772();
    }

    @Override
    public class_5455 method_30349() {
        return server.method_30611();
    }

    public List<class_3222> method_18456() {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 entity : getEntities()) if (entity instanceof class_3222 player) players.add(player);
        return players;
    }

    /** Worlds do not idle in the stand-in: everything loaded keeps ticking. */
    public void method_14197() {
    }

    /** Particles are not drawn; returns how many players are near enough to have seen them. */
    public <T extends class_2394> int method_14199(T particle, double x, double y, double z, int count,
            double deltaX, double deltaY, double deltaZ, double speed) {
        int seen = 0;
        for (class_3222 player : method_18456()) {
            if (player.method_5649(x, y, z) < 32.0 * 32.0) seen++;
        }
        return seen;
    }

    /** One tick: time passes, then every entity and every loaded block entity ticks. */
    public void method_18765(BooleanSupplier shouldKeepTicking) {
        time++;
        for (class_1297 entity : getEntities()) {
            if (entity.method_5805()) entity.method_5773();
        }
        method_18471();
    }
}
