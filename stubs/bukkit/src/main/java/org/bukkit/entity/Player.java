package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/** Stand-in for Bukkit's online player (stubs/, not the real API). */
public interface Player extends OfflinePlayer, CommandSender {
	boolean isOnline();
}
