/* Stand-in for Minecraft 1.20.4's net.minecraft.server.world.ServerWorld (intermediary class_3218): its block changes go to the clients of the players in it, and the host saves and loads its blocks and persistent states. */
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private static final class_3230<class_1923> START_TICKET = class_3230.method_14291("start", (a, b) -> 0);
    private final MinecraftServer server;
    private final class_3215 chunkManager = new class_3215(this);
    private final class_26 persistentStateManager;
    private final Set<class_2338> changedBlocks = new LinkedHashSet<>();
    private final Map<class_1923, class_2499> unloadedChunks = new HashMap<>();

    /** savedStates: the world's persistent states from a previous run, by id (empty for a new world). */
    public class_3218(MinecraftServer server, class_5321<class_1937> registryKey, Map<String, class_2487> savedStates) {
        super(registryKey, false);
        this.server = server;
        this.persistentStateManager = new class_26(savedStates);
        // The overworld keeps its spawn chunks loaded, as the game's start ticket does.
        if (registryKey == field_25179) chunkManager.method_17297(START_TICKET, new class_1923(0, 0), 11, new class_1923(0, 0));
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

    /** Host: sets the world's time, as the /time set command does. */
    public void setTime(long time) {
        this.time = time;
    }

    /** One tick: time passes, the chunks nothing holds unload, every entity and every loaded block entity ticks, then the changed blocks go to the clients. */
    public void method_18765(BooleanSupplier shouldKeepTicking) {
        time++;
        chunkManager.unloadChunks();
        for (class_1297 entity : getEntities()) {
            if (entity.method_5805()) entity.method_5773();
        }
        method_18471();
        sendBlockUpdates();
    }

    /** A change is sent at the end of the tick, as the chunk's holder sends it to the players watching. */
    @Override
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
        changedBlocks.add(pos.method_10062());
    }

    /** Each changed block's state, then its block entity's update packet if it makes one, to every player in this world. */
    private void sendBlockUpdates() {
        List<class_2338> changed = List.copyOf(changedBlocks);
        changedBlocks.clear();
        List<class_3222> players = method_18456();
        if (players.isEmpty()) return;
        for (class_2338 pos : changed) {
            class_2680 state = method_8320(pos);
            class_2586 blockEntity = method_8321(pos);
            class_2596<class_2602> packet = blockEntity == null ? null : blockEntity.method_38235();
            for (class_3222 player : players) {
                if (player.field_13987 == null) continue;
                player.field_13987.send(client -> {
                    client.onBlockUpdate(pos, state);
                    if (packet != null) packet.method_11054(client);
                });
            }
        }
    }

    /** Host: the blocks (state, and block entity data with the position) of the loaded and the unloaded chunks, and the persistent states, as the world's files hold them. */
    public class_2487 save() {
        class_2499 blocks = new class_2499();
        for (class_2818 chunk : getLoadedChunks()) saveChunk(chunk, blocks);
        for (class_2499 saved : unloadedChunks.values()) {
            for (int i = 0; i < saved.size(); i++) blocks.add(saved.method_10602(i));
        }
        class_2487 data = new class_2487();
        persistentStateManager.save().forEach(data::method_10566);
        class_2487 nbt = new class_2487();
        nbt.method_10566("Blocks", blocks);
        nbt.method_10566("Data", data);
        return nbt;
    }

    private static void saveChunk(class_2818 chunk, class_2499 blocks) {
        chunk.getBlockStates().forEach((pos, state) -> {
            class_2487 block = new class_2487();
            block.method_10569("X", pos.method_10263());
            block.method_10569("Y", pos.method_10264());
            block.method_10569("Z", pos.method_10260());
            block.method_10566("State", class_2512.method_10686(state));
            class_2586 blockEntity = chunk.method_8321(pos);
            if (blockEntity != null) block.method_10566("BlockEntity", blockEntity.method_38244());
            blocks.add(block);
        });
    }

    /** A chunk unloaded earlier loads again from its saved blocks, as from disk, with new block entities. */
    @Override
    public class_2818 method_8392(int chunkX, int chunkZ) {
        class_2499 saved = method_8393(chunkX, chunkZ) ? null : unloadedChunks.remove(new class_1923(chunkX, chunkZ));
        class_2818 chunk = super.method_8392(chunkX, chunkZ);
        if (saved != null) load(saved);
        return chunk;
    }

    /** Host: unloads the chunk as the game does: its blocks are kept in their saved form and its block entities are marked removed. */
    public void unloadChunk(class_2818 chunk) {
        class_2499 blocks = new class_2499();
        saveChunk(chunk, blocks);
        unloadedChunks.put(chunk.method_12004(), blocks);
        removeChunk(chunk.method_12004());
        chunk.method_12214().values().forEach(class_2586::method_11012);
    }

    /** Host: puts saved blocks back, each block entity reading its saved data, as loading their chunks does. */
    public void load(class_2499 blocks) {
        for (int i = 0; i < blocks.size(); i++) {
            class_2487 block = blocks.method_10602(i);
            class_2338 pos = new class_2338(block.method_10550("X"), block.method_10550("Y"), block.method_10550("Z"));
            method_8500(pos).method_12010(pos, class_2512.method_10681(class_7923.field_41175.method_46771(), block.method_10562("State")), false);
            class_2586 blockEntity = method_8321(pos);
            if (blockEntity != null) blockEntity.method_11014(block.method_10562("BlockEntity"));
        }
    }
}
