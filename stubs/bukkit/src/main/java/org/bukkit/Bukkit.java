/*
 * Stand-in for the Bukkit server, which is not served: the static members the plug-in calls, and a plain
 * server program. Started in a server folder, it loads the jars in its plugins/ folder, calls onLoad on
 * each, enables each through PluginManager.enablePlugin, then runs console lines and queued tasks on its
 * main thread: "join NAME", "quit NAME" and "stop".
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class Bukkit {

	private static final Logger LOGGER = Logger.getLogger("Server");
	private static final PluginManager PLUGIN_MANAGER = new PluginManager();
	private static final Map<UUID, Player> PLAYERS = new ConcurrentHashMap<>();
	private static final BlockingQueue<Runnable> TASKS = new LinkedBlockingQueue<>();

	private static volatile Thread mainThread;
	private static volatile boolean stopping;

	private Bukkit() {
	}

	/**
	 * Starts the server in the folder given as first argument, else in the working directory.
	 */
	public static void main(String[] args) {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");

		Thread console = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null; ) {
					String command = line.trim();
					runTask(() -> command(command));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			runTask(Bukkit::shutdown);
		}, "Console");
		console.setDaemon(true);
		console.start();

		run(new File(args.length > 0 ? args[0] : "."));
		System.exit(0);
	}

	/**
	 * Makes the calling thread the main thread, loads and enables the plug-ins of the folder on it, then
	 * runs queued tasks on it until shutdown.
	 */
	public static void run(File folder) {
		mainThread = Thread.currentThread();

		List<JavaPlugin> plugins = PLUGIN_MANAGER.loadPlugins(new File(folder, "plugins"));

		for (JavaPlugin plugin : plugins) {
			LOGGER.info("Loading " + plugin.getName());
			plugin.onLoad();
		}

		for (JavaPlugin plugin : plugins) {
			if (!stopping) {
				LOGGER.info("Enabling " + plugin.getName());
				PLUGIN_MANAGER.enablePlugin(plugin);
			}
		}

		if (!stopping) {
			LOGGER.info("Done: type join NAME, quit NAME or stop");
		}

		while (!stopping) {
			try {
				TASKS.take().run();
			} catch (InterruptedException e) {
				break;
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		LOGGER.info("Stopping server");
	}

	/**
	 * Runs one console command.
	 */
	public static void command(String line) {
		String[] args = line.split(" +");

		if (args.length == 2 && args[0].equals("join")) {
			Player player = new Player(args[1]);
			PLAYERS.put(player.getUniqueId(), player);
			LOGGER.info(player.getName() + " joined the game");
			PLUGIN_MANAGER.callEvent(new PlayerJoinEvent(player));
		} else if (args.length == 2 && args[0].equals("quit")) {
			Player player = PLAYERS.get(new Player(args[1]).getUniqueId());
			if (player != null) {
				PLUGIN_MANAGER.callEvent(new PlayerQuitEvent(player));
				PLAYERS.remove(player.getUniqueId());
				LOGGER.info(player.getName() + " left the game");
			}
		} else if (line.equals("stop")) {
			shutdown();
		} else if (!line.isEmpty()) {
			LOGGER.warning("Unknown command: type join NAME, quit NAME or stop");
		}
	}

	/**
	 * Queues a task for the main thread, to run after the tasks queued before it.
	 */
	public static void runTask(Runnable task) {
		TASKS.add(task);
	}

	public static PluginManager getPluginManager() {
		return PLUGIN_MANAGER;
	}

	public static Player getPlayer(UUID id) {
		return PLAYERS.get(id);
	}

	public static boolean isPrimaryThread() {
		return Thread.currentThread() == mainThread;
	}

	public static boolean isStopping() {
		return stopping;
	}

	public static void shutdown() {
		stopping = true;
		TASKS.add(() -> {
		});
	}

}
