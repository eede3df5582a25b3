package com.earth2me.essentials;

import java.io.File;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the Essentials plug-in (stubs/, not the real one): user data in plugins/Essentials/userdata/<uuid>.yml. */
public class Essentials extends JavaPlugin {
	public User getUser(UUID uuid) {
		return new User(new File(getDataFolder(), "userdata/" + uuid + ".yml"));
	}

	/** The offline player of that name, or null. */
	public User getUser(String name) {
		for (OfflinePlayer player : getServer().getOfflinePlayers()) {
			if (name.equalsIgnoreCase(player.getName())) {
				return getUser(player.getUniqueId());
			}
		}
		return null;
	}
}
