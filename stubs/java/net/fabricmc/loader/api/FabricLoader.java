/* Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.impl.FabricLoaderImpl;

/**
 * Only three of Fabric Loader's queries.
 */
public interface FabricLoader {
	static FabricLoader getInstance() {
		return FabricLoaderImpl.INSTANCE;
	}

	Optional<ModContainer> getModContainer(String id);

	boolean isModLoaded(String id);

	Path getConfigDir();
}
