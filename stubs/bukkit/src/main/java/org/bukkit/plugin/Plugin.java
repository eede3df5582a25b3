package org.bukkit.plugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/** Stand-in for Bukkit's plug-in type (stubs/, not the real API). */
public interface Plugin {
	PluginDescriptionFile getDescription();

	boolean isEnabled();

	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
