/*
 * Item that, when used, tells the player's client to open the guide by sending an empty OPEN_GUIDE
 * packet from the server.
 */
package ru.jalneren.compactstorage.item;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3222;

import ru.jalneren.compactstorage.network.StorageNetworking;

public final class DigitalStorageGuideItem extends class_1792 {
    public DigitalStorageGuideItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        // Only the server sends, and only to a server player. The client just reports success, and
        // the stack is returned unchanged rather than consumed.
        if (!world.field_9236 && player instanceof class_3222 serverPlayer) {
            ServerPlayNetworking.send(serverPlayer, StorageNetworking.OPEN_GUIDE, PacketByteBufs.empty());
        }
        return class_1271.method_29237(stack, world.field_9236);
    }
}
