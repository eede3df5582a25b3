package org.bukkit;

import org.bukkit.plugin.PluginManager;

/** Stand-in for Bukkit's static access to the running server (stubs/, not the real API). */
public final class Bukkit {
	static Server server;

	private Bukkit() {
	}

	public static Server getServer() {
		return server;
	}

	public static PluginManager getPluginManager() {
		return server.getPluginManager();
	}
}
