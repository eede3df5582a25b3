package org.bukkit.event;

/** Stand-in for Bukkit's listener marker: its @EventHandler methods are called (stubs/, not the real API). */
public interface Listener {
}
