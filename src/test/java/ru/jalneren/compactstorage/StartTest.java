/*
 * Checks that starting a world registers what the mod needs. That covers its blocks with matching
 * block items and block entity types, ten screen types that each have a client screen, a creative
 * item group holding only mod items, and its network receivers. The start runs with standard error
 * captured, because the blueprint recipe count is read from that log output.
 */
package ru.jalneren.compactstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.fabric.impl.networking.LoopbackNetworking;
import net.minecraft.class_1747;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_3917;
import net.minecraft.class_3929;
import net.minecraft.class_7701;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

import ru.jalneren.compactstorage.network.StorageNetworking;
import ru.jalneren.compactstorage.network.VersionHandshake;
import ru.jalneren.compactstorage.project.ProjectNetworking;

class StartTest {
    @Test
    void theStartRegistersBlocksScreensItemGroupAndReceiversAndFindsEveryBlueprintRecipe() {
        // Standard error is swapped for an in-memory stream during the start and put back in
        // finally, so it is restored even when the start throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            TestHost.newWorld();
        } finally {
            System.setErr(err);
        }
        // All 11 blueprint recipes must be found. The captured log becomes the failure message.
        assertTrue(log.toString().contains("Digital Storage blueprint recipes registered: 11/11"), log.toString());
        // For each of the five ids, the item under that id must place the block under that id, and
        // the block entity type under that id must accept the block's default state.
        for (String id : List.of("compact_storage", "mechanical_attacker", "storage_receiver", "storage_exporter", "project_designer")) {
            class_2248 block = class_7923.field_41175.method_10223(CompactStorageMod.id(id));
            assertEquals(block, ((class_1747) class_7923.field_41178.method_10223(CompactStorageMod.id(id))).method_7711(), id);
            assertTrue(class_7923.field_41181.method_10223(CompactStorageMod.id(id)).method_20526(block.method_9564()), id);
        }
        // Screen types are filtered by namespace. Exactly ten belong to the mod, and each must
        // have a client screen registered for it.
        List<class_3917<?>> screenTypes = class_7923.field_41187.method_10220().filter(type -> isMod(class_7923.field_41187.method_10221(type))).toList();
        assertEquals(10, screenTypes.size());
        screenTypes.forEach(type -> assertNotNull(class_3929.method_17540(type), class_7923.field_41187.method_10221(type).toString()));

        class_1761 group = class_7923.field_44687.method_10223(CompactStorageMod.id("main"));
        // Builds the group's display entries with these parameters before they are read.
        group.method_47306(new class_1761.class_8128(class_7701.field_40183, true));
        Set<class_1792> entries = group.method_47313().stream().map(stack -> stack.method_7909()).collect(Collectors.toSet());
        assertTrue(entries.contains(CompactStorageMod.COMPACT_STORAGE_ITEM) && entries.contains(CompactStorageMod.DIGITAL_STORAGE_GUIDE));
        // Every item in the group must have an id in the mod's namespace.
        assertTrue(entries.stream().allMatch(item -> isMod(class_7923.field_41178.method_10221(item))));

        // The loopback networking maps hold the registered channel ids. The server side has
        // storage and project packets, the client side has contents sync and guide, and both login
        // sides have the version handshake.
        assertTrue(LoopbackNetworking.SERVER_PLAY.keySet().containsAll(List.of(StorageNetworking.SET_STORAGE_NAME, StorageNetworking.WITHDRAW, ProjectNetworking.UPLOAD)));
        assertTrue(LoopbackNetworking.CLIENT_PLAY.keySet().containsAll(List.of(StorageNetworking.CONTENTS_SYNC, StorageNetworking.OPEN_GUIDE)));
        assertTrue(LoopbackNetworking.SERVER_LOGIN.containsKey(VersionHandshake.CHANNEL) && LoopbackNetworking.CLIENT_LOGIN.containsKey(VersionHandshake.CHANNEL));
    }

    private static boolean isMod(class_2960 id) {
        // Compares only the namespace of the id with MOD_ID.
        return id.method_12836().equals(CompactStorageMod.MOD_ID);
    }
}
