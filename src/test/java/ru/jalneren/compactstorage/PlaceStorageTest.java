package ru.jalneren.compactstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;
import ru.jalneren.compactstorage.client.screen.StorageNamingScreen;

class PlaceStorageTest {
    @Test
    void placingAStorageMakesThePlacerOwnerAndItsNameIsTypedIntoTheNamingScreen() {
        class_310 client = TestHost.newWorld();
        client.joinPlayer("Alex");
        TestHost.hold(client, new class_1799(CompactStorageMod.COMPACT_STORAGE_ITEM));
        class_2338 pos = new class_2338(1, 0, 0);
        TestHost.useOn(client, pos);
        assertInstanceOf(StorageNamingScreen.class, client.field_1755);
        assertInstanceOf(CompactStorageBlockEntity.class, client.field_1687.method_8321(pos));

        TestHost.type(client, "Ores");
        client.field_1755.method_25404(GLFW.GLFW_KEY_ENTER, 0, 0);
        client.tick(2);
        CompactStorageBlockEntity storage = (CompactStorageBlockEntity) client.method_1576().method_30002().method_8321(pos);
        assertEquals("Ores", storage.getStorageName());
        assertEquals("Alex", storage.getOwnerName());
        assertNull(client.field_1755);
    }
}
