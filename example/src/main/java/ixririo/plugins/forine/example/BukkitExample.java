/*
 * Bukkit plug-in that waits for the shared SQL connection, then builds a caching player database
 * for VisitEntry rows and creates its table. Each player join loads that player's entry
 * asynchronously and records a visit on it.
 */
package ixririo.plugins.forine.example;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

import ixririo.plugins.forine.sql.api.SQLConnectionAPI;
import ixririo.plugins.forine.sql.api.databases.players.impl.caching.BukkitCachingPlayerDatabase;

public class BukkitExample extends JavaPlugin implements Listener {

	private BukkitCachingPlayerDatabase<VisitEntry> database;

	@Override
	public void onEnable() {
		// The callback may run after onEnable has returned, because waitForConnection queues it
		// until a connection can be given.
		SQLConnectionAPI.waitForConnection(this, connection -> {
			database = new BukkitCachingPlayerDatabase<>(connection, VisitEntry.class);
			database.createTableIfNotExists();
		});

		Bukkit.getPluginManager().registerEvents(this, this);
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		// The callback gets the loaded entry, and visit increments it and saves it through this
		// same database.
		database.loadPlayerAsync(event.getPlayer(), entry -> entry.visit(database));
	}

}
