/*
 * Stand-in for Bukkit's Player (Bukkit is not served): an online player of the stand-in server, with the
 * offline-mode UUID of its name.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;

public class Player {

	private final String name;
	private final UUID uniqueId;

	public Player(String name) {
		this.name = name;
		this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	public String getName() {
		return name;
	}

	public UUID getUniqueId() {
		return uniqueId;
	}

	public boolean isOnline() {
		return Bukkit.getPlayer(uniqueId) == this;
	}

}
