/*
 * BungeeCord plug-in that waits for the shared SQL connection, then builds a caching player
 * database for VisitEntry rows and creates its table. Each post-login loads that player's entry
 * asynchronously and records a visit on it.
 */
package ixririo.plugins.forine.example;

import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

import ixririo.plugins.forine.sql.api.SQLConnectionAPI;
import ixririo.plugins.forine.sql.api.databases.players.impl.caching.BungeeCachingPlayerDatabase;

public class BungeeExample extends Plugin implements Listener {

	private BungeeCachingPlayerDatabase<VisitEntry> database;

	@Override
	public void onEnable() {
		// The callback may run after onEnable has returned, because waitForConnection queues it
		// until a connection can be given.
		SQLConnectionAPI.waitForConnection(this, connection -> {
			database = new BungeeCachingPlayerDatabase<>(connection, VisitEntry.class);
			database.createTableIfNotExists();
		});

		getProxy().getPluginManager().registerListener(this, this);
	}

	@EventHandler
	public void onPostLogin(PostLoginEvent event) {
		// The callback gets the loaded entry, and visit increments it and saves it through this
		// same database.
		database.loadPlayerAsync(event.getPlayer(), entry -> entry.visit(database));
	}

}
