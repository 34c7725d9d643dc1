package ru.jalneren.compactstorage;

import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3965;

/** Starts the stand-in host as the launcher does (the mods boot once per JVM) and plays in it. */
public final class TestHost {
    private TestHost() {
    }

    /** Boots the mods if needed and opens a new world, closing the one a previous test left. */
    public static class_310 newWorld() {
        KnotClient.boot();
        class_310 client = class_310.method_1551();
        client.stopIntegratedServer();
        client.startIntegratedServer();
        return client;
    }

    /** The server's side of a player. */
    public static class_3222 onServer(class_310 client, class_1657 player) {
        return client.method_1576().method_3760().method_14602(player.method_5667());
    }

    /** Puts the stack in the hand of the client's player (on the server, which syncs it), then a tick passes. */
    public static void hold(class_310 client, class_1799 stack) {
        class_3222 player = onServer(client, client.field_1724);
        player.method_6122(class_1268.field_5808, stack);
        client.tick(1);
    }

    /** The client's player uses its held item on the block at pos (its top face), then a tick passes. */
    public static void useOn(class_310 client, class_2338 pos) {
        client.field_1761.method_2896(client.field_1724, class_1268.field_5808, new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos));
        client.tick(1);
    }

    /** Types the text into the open screen, one character at a time. */
    public static void type(class_310 client, String text) {
        for (char c : text.toCharArray()) client.field_1755.method_25400(c, 0);
    }
}
