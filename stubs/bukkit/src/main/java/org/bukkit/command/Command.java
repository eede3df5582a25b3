package org.bukkit.command;

/** Stand-in for Bukkit's command: the plug-in takes it and reads nothing from it (stubs/, not the real API). */
public class Command {
}
