/*
 * Bukkit plugin entry point. On load it stores the singleton, writes the default config and gives
 * the API a reader over that config. On enable it builds the notify manager from the config's
 * database key. If either step throws, the error is printed and the server is shut down.
 */
package ixririo.plugins.forine.sql.bukkit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import ixririo.plugins.forine.sql.NotifyManager;
import ixririo.plugins.forine.sql.api.SQLConnectionAPI;

/**
 * Main class of plugin: called by bukkit
 */
public class BukkitSQLConnection extends JavaPlugin {
	private static BukkitSQLConnection instance;

	private NotifyManager notifyManager;

	@Override
	public void onLoad() {
		try {
			// Set before anything else, so getInstance works as soon as loading starts.
			instance = this;
			saveDefaultConfig();
			// The reader looks each key up in the plugin config on every call.
			SQLConnectionAPI.setConfigReader(key -> getConfig().getString(key));
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Failed to load SQLConnection! Server will be stopped");
			Bukkit.shutdown();
		}
	}

	@Override
	public void onEnable() {
		try {
			notifyManager = new NotifyManager(getConfig().getString("database"));
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Failed to load SQLConnection! Server will be stopped");
			Bukkit.shutdown();
		}
	}

	/**
	 * Returns null until onLoad has run.
	 */
	public static BukkitSQLConnection getInstance() {
		return instance;
	}

	public NotifyManager getNotifyManager() {
		return notifyManager;
	}
}
