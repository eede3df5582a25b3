package ru.tehkode.permissions;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Stand-in for the PermissionsEx manager (stubs/, not the real one). permissions.yml holds
 * users: {<uuid or name>: {group: [vip], options: {name: Bob}}}.
 */
public class PermissionManager {
	private final File file;
	private final YamlConfiguration data;

	public PermissionManager(File file) {
		this.file = file;
		this.data = YamlConfiguration.loadConfiguration(file);
	}

	/** A new set each call. */
	public Set<PermissionUser> getUsers(String group) {
		Set<PermissionUser> users = new LinkedHashSet<>();
		ConfigurationSection section = data.getConfigurationSection("users");
		for (String id : section == null ? Set.<String>of() : section.getKeys(false)) {
			if (data.getStringList("users." + id + ".group").contains(group)) {
				users.add(new PermissionUser(this, id, data.getString("users." + id + ".options.name")));
			}
		}
		return users;
	}

	void remove(String id) {
		data.set("users." + id, null);
		try {
			data.save(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
