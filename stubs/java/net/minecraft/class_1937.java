/* Stand-in for Minecraft 1.20.4's net.minecraft.world.World (intermediary class_1937): blocks and block entities by chunk, entities in a list; no physics or lighting. */
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public abstract class class_1937 implements class_1936, AutoCloseable {
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(class_7924.field_41223, new class_2960("minecraft", "overworld"));
    public static final class_5321<class_1937> field_25180 = class_5321.method_29179(class_7924.field_41223, new class_2960("minecraft", "the_nether"));
    public static final class_5321<class_1937> field_25181 = class_5321.method_29179(class_7924.field_41223, new class_2960("minecraft", "the_end"));
    private static final int BOTTOM_Y = -64;
    private static final int TOP_Y = 320;

    public final class_5819 field_9229 = class_5819.method_43047();
    public final boolean field_9236;
    private final class_5321<class_1937> registryKey;
    private final Map<class_1923, class_2818> chunks = new HashMap<>();
    private final List<class_1297> entities = new ArrayList<>();
    private final class_2784 border = new class_2784();
    private final class_8109 damageSources = new class_8109();
    protected long time;

    protected class_1937(class_5321<class_1937> registryKey, boolean isClient) {
        this.registryKey = registryKey;
        this.field_9236 = isClient;
    }

    public class_5321<class_1937> method_27983() {
        return registryKey;
    }

    @Nullable
    @Override
    public MinecraftServer method_8503() {
        return null;
    }

    public abstract class_1863 method_8433();

    public class_8109 method_48963() {
        return damageSources;
    }

    // Chunks: a chunk is loaded once anything reads or writes it, or a ticket asks for it.

    @Override
    public class_2818 method_8392(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(new class_1923(chunkX, chunkZ), pos -> new class_2818(this, pos));
    }

    public class_2818 method_8500(class_2338 pos) {
        return method_8392(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    @Override
    public boolean method_8393(int chunkX, int chunkZ) {
        return chunks.containsKey(new class_1923(chunkX, chunkZ));
    }

    /** Host: the chunk is no longer loaded. */
    protected void removeChunk(class_1923 pos) {
        chunks.remove(pos);
    }

    /** The loaded chunks, for the host's saving and ticking. */
    public List<class_2818> getLoadedChunks() {
        return new ArrayList<>(chunks.values());
    }

    // Blocks and block entities.

    public boolean method_31606(class_2338 pos) {
        // The height range is fixed at -64 inclusive to 320 exclusive for every dimension here,
        // while the game takes it from each dimension's type.
        return pos.method_10264() < BOTTOM_Y || pos.method_10264() >= TOP_Y;
    }

    public boolean method_24794(class_2338 pos) {
        // The world border stands in for the horizontal test, while the game checks x and z
        // against a fixed limit, not the border.
        return !method_31606(pos) && border.method_11952(pos);
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return method_31606(pos) ? class_2246.field_10124.method_9564() : method_8500(pos).method_8320(pos);
    }

    @Nullable
    @Override
    public class_2586 method_8321(class_2338 pos) {
        return method_31606(pos) ? null : method_8500(pos).method_8321(pos);
    }

    /** Flag 2 tells the listeners (clients); neighbour updates (flag 1) are not simulated. */
    @Override
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        if (method_31606(pos)) return false;
        class_2680 old = method_8500(pos).method_12010(pos, state, (flags & 64) != 0);
        if (old == null) return false;
        if ((flags & 2) != 0) method_8413(pos, old, state, flags);
        return true;
    }

    public void method_8544(class_2338 pos) {
        method_8500(pos).method_12041(pos);
    }

    /** Hook for the listeners of block changes; the server world passes them to clients. */
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
    }

    /** No lighting: the sky is visible when every block above is air. */
    @Override
    public boolean method_8311(class_2338 pos) {
        for (int y = pos.method_10264(); y < TOP_Y; y++) {
            if (!method_8320(new class_2338(pos.method_10263(), y, pos.method_10260())).method_26215()) return false;
        }
        return true;
    }

    @Override
    public class_2784 method_8621() {
        return border;
    }

    public boolean method_8505(class_1657 player, class_2338 pos) {
        // The player is ignored here and only the border is checked, while the game's server world
        // also refuses spawn-protected positions.
        return border.method_11952(pos);
    }

    /** Runs the ticker of every loaded block entity whose block offers one. */
    protected void method_18471() {
        for (class_2818 chunk : getLoadedChunks()) {
            for (class_2586 blockEntity : new ArrayList<>(chunk.method_12214().values())) {
                if (!blockEntity.method_11015()) tickBlockEntity(blockEntity);
            }
        }
    }

    private <T extends class_2586> void tickBlockEntity(T blockEntity) {
        class_2680 state = blockEntity.method_11010();
        if (!(state.method_26204() instanceof class_2343 provider)) return;
        @SuppressWarnings("unchecked")
        class_5558<T> ticker = provider.method_31645(this, state, (class_2591<T>) blockEntity.method_11017());
        if (ticker != null) ticker.method_31703(this, blockEntity.method_11016(), state, blockEntity);
    }

    // Time.

    public long method_8510() {
        return time;
    }

    /** Day is the first half of the overworld's 24000-tick cycle; other dimensions have none. */
    public boolean method_8530() {
        return registryKey == field_25179 && time % 24000L < 12000L;
    }

    // Entities.

    public boolean method_8649(class_1297 entity) {
        entity.field_6002 = this;
        entities.add(entity);
        return true;
    }

    void removeEntity(class_1297 entity) {
        entities.remove(entity);
    }

    public List<class_1297> getEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public <T extends class_1297> List<T> method_8390(Class<T> entityClass, class_238 box, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (class_1297 entity : entities) {
            if (entityClass.isInstance(entity) && entity.method_5829().method_994(box)) {
                T typed = entityClass.cast(entity);
                if (predicate.test(typed)) result.add(typed);
            }
        }
        return result;
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + registryKey.method_29177() + "]";
    }
}
