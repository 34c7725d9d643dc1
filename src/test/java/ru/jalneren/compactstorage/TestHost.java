package ru.jalneren.compactstorage;

import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.class_1268;
import net.minecraft.class_1713;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2522;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_339;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

import team.reborn.energy.api.EnergyStorage;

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

    /** A new world that the player has joined. */
    public static class_310 newWorld(String player) {
        class_310 client = newWorld();
        client.joinPlayer(player);
        return client;
    }

    /** The registered item, looked up after the mods have booted. */
    public static class_1792 item(String id) {
        KnotClient.boot();
        return class_7923.field_41178.method_10223(new class_2960(id));
    }

    /** A stack of the mod's item with the NBT that may follow its name, as a give command writes it. */
    public static class_1799 stack(String given) {
        String[] parts = given.split("(?=\\{)", 2);
        class_1799 stack = new class_1799(item(CompactStorageMod.id(parts[0]).toString()));
        if (parts.length > 1) stack.method_7980(class_2522.method_10718(parts[1]));
        return stack;
    }

    /** The server's side of the client's player. */
    public static class_3222 onServer(class_310 client) {
        return client.method_1576().method_3760().method_14602(client.field_1724.method_5667());
    }

    /** Puts the stack in the hand of the client's player (on the server, which syncs it), then a tick passes. */
    public static void hold(class_310 client, class_1799 stack) {
        onServer(client).method_6122(class_1268.field_5808, stack);
        client.tick(1);
    }

    /** Puts the stack into a slot of the client's player's inventory (on the server, which syncs it), then a tick passes. */
    public static void give(class_310 client, int slot, class_1799 stack) {
        onServer(client).method_31548().method_5447(slot, stack);
        client.tick(1);
    }

    /** The client's player uses its held item on the block at pos (its top face), then a tick passes. */
    public static void useOn(class_310 client, class_2338 pos) {
        client.field_1761.method_2896(client.field_1724, class_1268.field_5808, hit(pos));
        client.tick(1);
    }

    /** As useOn while sneaking, so the held item acts rather than the block. */
    public static void useSneaking(class_310 client, class_2338 pos) {
        client.field_1761.sneak(client.field_1724, true);
        useOn(client, pos);
        client.field_1761.sneak(client.field_1724, false);
    }

    /** A client-less player uses what he holds on the block at pos (its top face). */
    public static void use(class_3222 player, class_2338 pos) {
        player.useOnBlock(class_1268.field_5808, hit(pos));
    }

    private static class_3965 hit(class_2338 pos) {
        return new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos);
    }

    /** The client's player clicks the slot of the open handler, as its screen sends the click. */
    public static void clickSlot(class_310 client, int slot, class_1713 action) {
        client.field_1761.method_2906(client.field_1724.field_7512.field_7763, slot, 0, action, client.field_1724);
        client.tick(1);
    }

    /** A frame is drawn, then the visible widget with this label is clicked, as the player does. */
    public static void press(class_310 client, String label) {
        client.renderScreen(0, 0);
        class_339 widget = client.field_1755.method_25396().stream().filter(child -> child instanceof class_339 candidate && candidate.field_22764
                && candidate.method_25369().getString().equals(label)).map(class_339.class::cast).findFirst().orElseThrow(() -> new AssertionError("No button " + label));
        client.field_1755.method_25402(widget.method_46426() + 2, widget.method_46427() + 2, 0);
        client.tick(2);
    }

    /** Types the text into the open screen, one character at a time. */
    public static void type(class_310 client, String text) {
        for (char c : text.toCharArray()) client.field_1755.method_25400(c, 0);
    }

    /** Another mod's pipe inserts the stack into the block; the amount taken. */
    public static long insert(class_3218 world, class_2338 pos, class_1799 stack) {
        try (Transaction transaction = Transaction.openOuter()) {
            long inserted = ItemStorage.SIDED.find(world, pos, class_2350.field_11036).insert(ItemVariant.of(stack), stack.method_7947(), transaction);
            transaction.commit();
            return inserted;
        }
    }

    /** Another mod's cable feeds the block through the energy lookup until the amount is in or the block takes no more. */
    public static void power(class_3218 world, class_2338 pos, long amount) {
        EnergyStorage energy = EnergyStorage.SIDED.find(world, pos, null);
        for (long inserted = 1; amount > 0 && inserted > 0; amount -= inserted) {
            try (Transaction transaction = Transaction.openOuter()) {
                inserted = energy.insert(amount, transaction);
                transaction.commit();
            }
        }
    }
}
