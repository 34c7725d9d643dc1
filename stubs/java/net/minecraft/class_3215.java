/* Stand-in for Minecraft 1.20.4's net.minecraft.server.world.ServerChunkManager (intermediary class_3215): tickets are recorded and load and keep the chunks within their radius; players load and keep the chunks within the view distance. */
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_3215 extends class_2802 {
    private static final int VIEW_DISTANCE = 10;
    private final class_3218 world;
    private final Map<class_1923, List<Ticket>> tickets = new HashMap<>();

    public class_3215(class_3218 world) {
        this.world = world;
    }

    @Override
    public boolean method_12123(int chunkX, int chunkZ) {
        return world.method_8393(chunkX, chunkZ);
    }

    public <T> void method_17297(class_3230<T> type, class_1923 pos, int radius, T argument) {
        load(pos, radius);
        tickets.computeIfAbsent(pos, key -> new ArrayList<>()).add(new Ticket(type, radius, argument));
    }

    public <T> void method_17300(class_3230<T> type, class_1923 pos, int radius, T argument) {
        List<Ticket> list = tickets.get(pos);
        if (list == null) return;
        list.removeIf(ticket -> ticket.type() == type && ticket.radius() == radius && ticket.sameArgument(argument));
        if (list.isEmpty()) tickets.remove(pos);
    }

    /** Host: as the chunk manager's tick: the chunks within each player's view distance load, then every loaded chunk that no ticket and no player of the world holds is unloaded. */
    public void unloadChunks() {
        for (class_3222 player : world.method_18456()) load(new class_1923(player.method_24515()), VIEW_DISTANCE);
        for (class_2818 chunk : world.getLoadedChunks()) {
            class_1923 pos = chunk.method_12004();
            boolean held = tickets.entrySet().stream().anyMatch(entry -> entry.getValue().stream().anyMatch(ticket -> distance(entry.getKey(), pos) <= ticket.radius()))
                    || world.method_18456().stream().anyMatch(player -> distance(new class_1923(player.method_24515()), pos) <= VIEW_DISTANCE);
            if (!held) world.unloadChunk(chunk);
        }
    }

    private void load(class_1923 center, int radius) {
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) world.method_8392(center.field_9181 + x, center.field_9180 + z);
    }

    private static int distance(class_1923 a, class_1923 b) {
        return Math.max(Math.abs(a.field_9181 - b.field_9181), Math.abs(a.field_9180 - b.field_9180));
    }

    /** The tickets held on a chunk. */
    public List<Ticket> getTickets(class_1923 pos) {
        return List.copyOf(tickets.getOrDefault(pos, List.of()));
    }

    public record Ticket(class_3230<?> type, int radius, Object argument) {
        @SuppressWarnings("unchecked")
        boolean sameArgument(Object other) {
            return ((class_3230<Object>) type).method_14292().compare(argument, other) == 0;
        }
    }
}
