package org.bukkit;

import java.io.File;
import java.util.UUID;

import org.bukkit.entity.Player;

/** The stand-in server's player (stubs/): online from a join until its quit, else offline. */
class PlayerImpl implements Player {
	private final Server server;
	private final UUID uuid;
	private final String name;
	boolean online;

	PlayerImpl(Server server, UUID uuid, String name) {
		this.server = server;
		this.uuid = uuid;
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public UUID getUniqueId() {
		return uuid;
	}

	/**
	 * Takes only the file's modification time; Bukkit first reads the time stored inside
	 * playerdata.
	 */
	@Override
	public long getLastPlayed() {
		return new File(server.getWorlds().get(0).getWorldFolder(), "playerdata/" + uuid + ".dat").lastModified();
	}

	@Override
	public boolean isOnline() {
		return online;
	}

	@Override
	public void sendMessage(String message) {
		server.print("[to " + name + "] " + message);
	}
}
