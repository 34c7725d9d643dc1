/* Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModMetadata: what a fabric.mod.json says about its mod. */
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
	String getId();

	Version getVersion();
}
