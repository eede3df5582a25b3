package org.bukkit;

import java.util.UUID;

/** Stand-in for Bukkit's offline player (stubs/, not the real API). */
public interface OfflinePlayer {
	String getName();

	UUID getUniqueId();

	/** Last-modified time of the player's playerdata file, 0 without one. */
	long getLastPlayed();
}
