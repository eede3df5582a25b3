package org.bukkit;

import java.io.File;

/** Stand-in for a Bukkit world: a name and its folder in the server folder (stubs/, not the real API). */
public class World {
	private final String name;
	private final File folder;

	World(String name, File folder) {
		this.name = name;
		this.folder = folder;
	}

	public String getName() {
		return name;
	}

	public File getWorldFolder() {
		return folder;
	}
}
