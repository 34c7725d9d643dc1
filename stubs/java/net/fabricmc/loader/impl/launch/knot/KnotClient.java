/*
 * Stand-in for Fabric Loader's client launcher net.fabricmc.loader.impl.launch.knot.KnotClient.
 * boot() does the loader's part of a start: it reads the mods' fabric.mod.json files and runs the
 * "main" then the "client" entrypoints. main() then lets the stand-in client start and stop its
 * integrated server. Mixins are not applied.
 */
package net.fabricmc.loader.impl.launch.knot;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_310;

public final class KnotClient {
	private static boolean booted;

	private KnotClient() {
	}

	public static void main(String[] args) {
		boot();
		class_310 client = class_310.method_1551();
		client.startIntegratedServer();
		client.stopIntegratedServer();
	}

	/** Runs once per JVM; later calls do nothing. */
	public static synchronized void boot() {
		if (booted) return;
		booted = true;
		FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
		loader.invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
		loader.invokeEntrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
	}
}
