package org.bukkit.command;

/** Stand-in for Bukkit's command sender: the console or a player (stubs/, not the real API). */
public interface CommandSender {
	void sendMessage(String message);
}
