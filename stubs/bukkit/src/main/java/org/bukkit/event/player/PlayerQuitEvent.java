/*
 * Stand-in for Bukkit's PlayerQuitEvent (Bukkit is not served).
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {

	public PlayerQuitEvent(Player player) {
		super(player);
	}

}
