package org.bukkit.event;

/** Stand-in for Bukkit's event base class (stubs/, not the real API). */
public abstract class Event {
}
