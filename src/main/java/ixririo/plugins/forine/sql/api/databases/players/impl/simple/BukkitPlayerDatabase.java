/*
 * Adapts the generic player database to Bukkit players. It takes each player's unique id and name
 * and passes them to the inherited loaders, both the blocking one and the one that takes a
 * callback.
 */
package ixririo.plugins.forine.sql.api.databases.players.impl.simple;

import java.util.function.Consumer;

import lombok.NonNull;

import org.bukkit.entity.Player;

import ixririo.commons.sql.WrappedConnection;
import ixririo.plugins.forine.sql.api.databases.players.PlayerDatabase;
import ixririo.plugins.forine.sql.api.databases.players.entry.PlayerDataEntry;

/**
 * Extended version of {@link PlayerDatabase}
 * for Bukkit platform.
 * Supports {@link BukkitPlayerDatabase#loadPlayer(Player)}.
 */
public class BukkitPlayerDatabase<V extends PlayerDataEntry> extends PlayerDatabase<V> {
	public BukkitPlayerDatabase(@NonNull WrappedConnection connection, @NonNull Class<V> dataClass) {
		super(connection, dataClass);
	}

	public V loadPlayer(@NonNull Player player) {
		return super.loadPlayer(player.getUniqueId(), player.getName());
	}

	/**
	 * The consumer is passed straight through, so the inherited async loader decides when and on
	 * which thread it runs.
	 */
	public void loadPlayerAsync(@NonNull Player player, @NonNull Consumer<V> consumer) {
		super.loadPlayerAsync(player.getUniqueId(), player.getName(), consumer);
	}
}
