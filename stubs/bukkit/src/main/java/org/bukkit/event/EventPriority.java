package org.bukkit.event;

/** Stand-in for Bukkit's handler priorities, called in this order (stubs/, not the real API). */
public enum EventPriority {
	NORMAL, HIGHEST
}
