/*
 * Sets up the client once when it initializes. It binds each of the ten screen handler types from
 * CompactStorageMod to its screen constructor, and registers the renderer for the designer's block
 * entity. It then registers the client networking and the version handshake. A handler type left
 * out of this list would have no screen to open on the client.
 */
package ru.jalneren.compactstorage.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3929;
import net.minecraft.class_5616;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.client.screen.CompactStorageScreen;
import ru.jalneren.compactstorage.client.screen.KeychainScreen;
import ru.jalneren.compactstorage.client.screen.MachineScreen;
import ru.jalneren.compactstorage.client.screen.MechanicalAttackerScreen;
import ru.jalneren.compactstorage.client.screen.ProjectDesignerScreen;
import ru.jalneren.compactstorage.client.screen.RemoteStorageSelectionScreen;
import ru.jalneren.compactstorage.client.screen.StorageExporterScreen;
import ru.jalneren.compactstorage.client.screen.StorageNamingScreen;
import ru.jalneren.compactstorage.client.screen.StorageReceiverScreen;
import ru.jalneren.compactstorage.client.screen.WorkbenchScreen;

/**
 * Client entrypoint: one screen per screen handler type, the designer's hologram, the client
 * packet receivers and the answer to the server's version query.
 */
@Environment(EnvType.CLIENT)
public final class CompactStorageClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Each registration maps a handler type to a constructor that takes the handler, the
        // player inventory and the title.
        class_3929.method_17542(CompactStorageMod.COMPACT_STORAGE_SCREEN_HANDLER, CompactStorageScreen::new);
        class_3929.method_17542(CompactStorageMod.WORKBENCH_SCREEN_HANDLER, WorkbenchScreen::new);
        class_3929.method_17542(CompactStorageMod.MACHINE_SCREEN_HANDLER, MachineScreen::new);
        class_3929.method_17542(CompactStorageMod.STORAGE_NAMING_SCREEN_HANDLER, StorageNamingScreen::new);
        class_3929.method_17542(CompactStorageMod.REMOTE_SELECTION_SCREEN_HANDLER, RemoteStorageSelectionScreen::new);
        class_3929.method_17542(CompactStorageMod.PROJECT_DESIGNER_SCREEN, ProjectDesignerScreen::new);
        class_3929.method_17542(CompactStorageMod.MECHANICAL_ATTACKER_SCREEN_HANDLER, MechanicalAttackerScreen::new);
        class_3929.method_17542(CompactStorageMod.STORAGE_RECEIVER_SCREEN_HANDLER, StorageReceiverScreen::new);
        class_3929.method_17542(CompactStorageMod.STORAGE_EXPORTER_SCREEN_HANDLER, StorageExporterScreen::new);
        class_3929.method_17542(CompactStorageMod.KEYCHAIN_SCREEN_HANDLER, KeychainScreen::new);
        // ProjectDesignerRenderer::new is the factory called with the renderer context for each
        // designer block entity.
        class_5616.method_32144(CompactStorageMod.PROJECT_DESIGNER_ENTITY, ProjectDesignerRenderer::new);
        // These receivers are registered during initialization, so they already exist when the
        // client joins a server.
        StorageClientNetworking.register();
        ClientVersionHandshake.register();
    }
}
