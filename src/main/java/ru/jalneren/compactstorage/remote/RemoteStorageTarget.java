/*
 * Identifies a storage block by dimension key and position, plus a name string.
 */
package ru.jalneren.compactstorage.remote;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_5321;

public record RemoteStorageTarget(class_5321<class_1937> dimension, class_2338 pos, String name) {
	/**
	 * Convenience form for callers that have no name to give.
	 */
	public RemoteStorageTarget(class_5321<class_1937> dimension, class_2338 pos) {
		this(dimension, pos, "");
	}
}
