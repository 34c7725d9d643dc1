/* Stand-in for Minecraft 1.20.4's net.minecraft.server.world.ServerChunkManager (intermediary class_3215): tickets are recorded and load their chunk. */
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_3215 extends class_2802 {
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
        world.method_8392(pos.field_9181, pos.field_9180);
        tickets.computeIfAbsent(pos, key -> new ArrayList<>()).add(new Ticket(type, radius, argument));
    }

    public <T> void method_17300(class_3230<T> type, class_1923 pos, int radius, T argument) {
        List<Ticket> list = tickets.get(pos);
        if (list == null) return;
        list.removeIf(ticket -> ticket.type() == type && ticket.radius() == radius && ticket.sameArgument(argument));
        if (list.isEmpty()) tickets.remove(pos);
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
