package ru.jalneren.compactstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;
import ru.jalneren.compactstorage.client.screen.StorageNamingScreen;

class PlaceStorageTest {
    @Test
    void placingAStorageMakesThePlacerOwnerAndItsNameIsTypedIntoTheNamingScreen() {
        class_310 client = TestHost.newWorld("Alex");
        TestHost.hold(client, new class_1799(CompactStorageMod.COMPACT_STORAGE_ITEM));
        class_2338 pos = new class_2338(1, 0, 0);
        TestHost.useOn(client, pos);
        assertInstanceOf(StorageNamingScreen.class, client.field_1755);
        assertInstanceOf(CompactStorageBlockEntity.class, client.field_1687.method_8321(pos));

        // Each letter is a key press and then a typed character, as the keyboard gives them; the
        // E must not close the screen.
        typeOnKeyboard(client, "Ores");
        client.field_1755.method_25404(GLFW.GLFW_KEY_ENTER, 0, 0);
        client.tick(2);
        CompactStorageBlockEntity storage = (CompactStorageBlockEntity) client.method_1576().method_30002().method_8321(pos);
        assertEquals("Ores", storage.getStorageName());
        assertEquals("Alex", storage.getOwnerName());
        assertNull(client.field_1755);
    }

    @Test
    void doneWithABlankNameGivesTheDefaultNameAndOnlyTheOwnerRenames() {
        class_310 client = TestHost.newWorld("Alex");
        TestHost.hold(client, new class_1799(CompactStorageMod.COMPACT_STORAGE_ITEM));
        class_2338 pos = new class_2338(1, 0, 0);
        TestHost.useOn(client, pos);
        typeOnKeyboard(client, "  ");
        client.field_1755.method_25402(480, 300, 0);
        client.tick(2);
        CompactStorageBlockEntity storage = (CompactStorageBlockEntity) client.method_1576().method_30002().method_8321(pos);
        assertEquals("Compact Storage", storage.getStorageName());
        assertNull(client.field_1755);

        // A storage item that carries its owner (a copy picked from a placed storage) keeps that
        // owner when Alex places it: the naming screen opens, but his name is not taken.
        class_1799 copy = new class_1799(CompactStorageMod.COMPACT_STORAGE_ITEM);
        class_2487 data = copy.method_7911("BlockEntityTag");
        data.method_25927("Owner", UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8)));
        data.method_10582("OwnerName", "Bob");
        data.method_10582("StorageName", "Bob's");
        TestHost.hold(client, copy);
        class_2338 other = new class_2338(-1, 0, 0);
        TestHost.useOn(client, other);
        assertInstanceOf(StorageNamingScreen.class, client.field_1755);
        typeOnKeyboard(client, "Mine");
        client.field_1755.method_25404(GLFW.GLFW_KEY_ENTER, 0, 0);
        client.tick(2);
        CompactStorageBlockEntity bobs = (CompactStorageBlockEntity) client.method_1576().method_30002().method_8321(other);
        assertEquals("Bob's", bobs.getStorageName());
        assertEquals("Bob", bobs.getOwnerName());
    }

    /** Types as the keyboard does: a key press (GLFW's key codes are the upper-case letters, digits and space), then the character. */
    private static void typeOnKeyboard(class_310 client, String text) {
        for (char c : text.toCharArray()) {
            client.field_1755.method_25404(Character.toUpperCase(c), 0, 0);
            client.field_1755.method_25400(c, 0);
        }
    }
}
