/*
 * Stand-in for Fabric Loader's net.fabricmc.loader.impl.FabricLoaderImpl: finds the mods on the
 * classpath (the fabric.mod.json at the classpath root and those under mods/<id>/), answers which
 * are loaded and creates their entrypoints. No mods folder, dependency checks or mixins.
 */
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoaderImpl implements FabricLoader {
	public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
	private static final String MOD_JSON = "fabric.mod.json";

	private Map<String, Mod> mods;
	/** The game directory is the working directory, as for a launch without --gameDir. */
	private final Path gameDir = Paths.get("").toAbsolutePath();

	private FabricLoaderImpl() {
	}

	private record Mod(ModMetadata metadata, Map<String, List<String>> entrypoints) implements ModContainer {
		@Override
		public ModMetadata getMetadata() {
			return metadata;
		}
	}

	private record Metadata(String getId, Version getVersion) implements ModMetadata {
	}

	private record FriendlyVersion(String getFriendlyString) implements Version {
	}

	/** Reads every fabric.mod.json once; later calls return the same mods. */
	private synchronized Map<String, Mod> mods() {
		if (mods == null) {
			Map<String, Mod> found = new LinkedHashMap<>();
			ClassLoader loader = FabricLoaderImpl.class.getClassLoader();
			try {
				// The other mods first, as the mod depends on them and their entrypoints run first.
				for (URL url : Collections.list(loader.getResources("mods"))) {
					for (URL modJson : modJsonsUnder(url)) {
						add(found, modJson);
					}
				}
				for (URL url : Collections.list(loader.getResources(MOD_JSON))) {
					add(found, url);
				}
			} catch (IOException e) {
				throw new UncheckedIOException("Could not read the mods' " + MOD_JSON, e);
			}
			mods = found;
		}
		return mods;
	}

	/** The mods/<id>/fabric.mod.json files below a "mods" classpath folder, in a directory or a jar. */
	private static List<URL> modJsonsUnder(URL mods) throws IOException {
		List<URL> result = new ArrayList<>();
		if ("file".equals(mods.getProtocol())) {
			try (Stream<Path> dirs = Files.list(Paths.get(mods.toURI()))) {
				for (Path dir : dirs.sorted().toList()) {
					Path json = dir.resolve(MOD_JSON);
					if (Files.isRegularFile(json)) result.add(json.toUri().toURL());
				}
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
		} else if (mods.openConnection() instanceof JarURLConnection connection) {
			JarFile jar = connection.getJarFile();
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
				String name = entries.nextElement().getName();
				if (name.matches("mods/[^/]+/" + MOD_JSON)) {
					result.add(new URL("jar:" + connection.getJarFileURL() + "!/" + name));
				}
			}
		}
		return result;
	}

	private static void add(Map<String, Mod> found, URL url) throws IOException {
		JsonObject json;
		try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			json = JsonParser.parseReader(reader).getAsJsonObject();
		}
		String id = json.get("id").getAsString();
		String version = json.get("version").getAsString();
		Map<String, List<String>> entrypoints = new LinkedHashMap<>();
		if (json.has("entrypoints")) {
			for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("entrypoints").entrySet()) {
				List<String> classes = new ArrayList<>();
				for (JsonElement value : entry.getValue().getAsJsonArray()) {
					// An entrypoint is a class name, or an object whose "value" is one.
					classes.add(value.isJsonObject() ? value.getAsJsonObject().get("value").getAsString() : value.getAsString());
				}
				entrypoints.put(entry.getKey(), classes);
			}
		}
		if (found.putIfAbsent(id, new Mod(new Metadata(id, new FriendlyVersion(version)), entrypoints)) != null) {
			throw new IllegalStateException("Duplicate mod id " + id + " in " + url);
		}
	}

	/** Creates each entrypoint under the key and hands it to the invoker before creating the next. */
	public <T> void invokeEntrypoints(String key, Class<T> type, Consumer<? super T> invoker) {
		for (Mod mod : mods().values()) {
			for (String className : mod.entrypoints().getOrDefault(key, List.of())) {
				T entrypoint;
				try {
					Class<?> entrypointClass = Class.forName(className, true, FabricLoaderImpl.class.getClassLoader());
					entrypoint = type.cast(entrypointClass.getDeclaredConstructor().newInstance());
				} catch (ReflectiveOperationException | ClassCastException e) {
					throw new RuntimeException("Could not create the " + key + " entrypoint " + className
							+ " of mod " + mod.metadata().getId(), e);
				}
				invoker.accept(entrypoint);
			}
		}
	}

	@Override
	public Optional<ModContainer> getModContainer(String id) {
		return Optional.ofNullable(mods().get(id));
	}

	@Override
	public boolean isModLoaded(String id) {
		return mods().containsKey(id);
	}

	@Override
	public Path getConfigDir() {
		return gameDir.resolve("config");
	}
}
