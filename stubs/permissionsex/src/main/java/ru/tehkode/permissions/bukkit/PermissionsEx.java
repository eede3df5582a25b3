package ru.tehkode.permissions.bukkit;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.PermissionManager;

/** Stand-in for the PermissionsEx plug-in (stubs/, not the real one): users in plugins/PermissionsEx/permissions.yml. */
public class PermissionsEx extends JavaPlugin {
	private static PermissionManager manager;

	@Override
	public void onEnable() {
		manager = new PermissionManager(new File(getDataFolder(), "permissions.yml"));
	}

	public static PermissionManager getPermissionManager() {
		return manager;
	}
}
