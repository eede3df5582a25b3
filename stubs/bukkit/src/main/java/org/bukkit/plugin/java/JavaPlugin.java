/*
 * Imitates Bukkit's plug-in base class, covering setup, logging, the config file and the enabled
 * state.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Stand-in for Bukkit's plug-in base class (stubs/, not the real API). */
public abstract class JavaPlugin implements Plugin {
	private Server server;
	private PluginDescriptionFile description;
	private File dataFolder;
	private Logger logger;
	private FileConfiguration config;
	private boolean enabled;

	/** Called by the plug-in manager once the main class is created. */
	public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
		this.server = server;
		this.description = description;
		this.dataFolder = dataFolder;
		this.logger = new Logger(description.getName(), null) {
			@Override
			public void log(LogRecord record) {
				server.print("[" + record.getLevel() + "] [" + description.getName() + "] " + record.getMessage());
			}
		};
	}

	public Server getServer() {
		return server;
	}

	public Logger getLogger() {
		return logger;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	@Override
	public PluginDescriptionFile getDescription() {
		return description;
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig() {
		// Reads only the data folder's config.yml, while Bukkit's version also sets the jar's
		// bundled config.yml as defaults.
		config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
	}

	public void saveConfig() {
		try {
			getConfig().save(new File(dataFolder, "config.yml"));
		} catch (IOException e) {
			logger.severe("Could not save config.yml: " + e);
		}
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	@Override
	public final boolean isEnabled() {
		return enabled;
	}

	/** Calls onEnable or onDisable; a no-op in that state already. */
	public final void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			if (enabled) {
				onEnable();
			} else {
				onDisable();
			}
		}
	}
}
