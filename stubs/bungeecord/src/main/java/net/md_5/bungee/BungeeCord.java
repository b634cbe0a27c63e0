/*
 * Stand-in for the BungeeCord proxy, which is not served (its API is): a ProxyServer that loads the
 * plug-ins of its plugins/ folder with the API's own PluginManager, then reads console lines on its main
 * thread: "join NAME", "quit NAME" and "stop". It runs no network; the members nothing here calls refuse.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Runs a console-driven proxy with no network. main makes the proxy the ProxyServer instance
 * before plug-ins are detected, loaded and enabled, then runs each console line as join, quit or
 * stop. Join fires PostLoginEvent for a dynamic-proxy player; quit fires PlayerDisconnectEvent
 * before removing the player, so handlers still find it online.
 */
public class BungeeCord extends ProxyServer {

	private final Logger logger = Logger.getLogger("BungeeCord");
	private final PluginManager pluginManager = new PluginManager(this);
	private final Map<UUID, ProxiedPlayer> players = new ConcurrentHashMap<>();
	private final File pluginsFolder;

	public BungeeCord(File folder) {
		this.pluginsFolder = new File(folder, "plugins");
	}

	public static BungeeCord getInstance() {
		return (BungeeCord) ProxyServer.getInstance();
	}

	/**
	 * Starts the proxy in the folder given as first argument, else in the working directory.
	 */
	public static void main(String[] args) throws IOException {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");

		BungeeCord proxy = new BungeeCord(new File(args.length > 0 ? args[0] : "."));
		ProxyServer.setInstance(proxy);

		proxy.pluginsFolder.mkdirs();
		proxy.pluginManager.detectPlugins(proxy.pluginsFolder);
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		proxy.logger.info("Done: type join NAME, quit NAME or stop");

		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));

		for (String line; (line = console.readLine()) != null; ) {
			proxy.command(line.trim());
		}

		proxy.stop();
	}

	/**
	 * Runs one console command.
	 */
	public void command(String line) {
		String[] args = line.split(" +");

		if (args.length == 2 && args[0].equals("join")) {
			ProxiedPlayer player = join(args[1]);
			pluginManager.callEvent(new PostLoginEvent(player, null, (result, error) -> {
			}));
		} else if (args.length == 2 && args[0].equals("quit")) {
			ProxiedPlayer player = getPlayer(args[1]);
			if (player != null) {
				pluginManager.callEvent(new PlayerDisconnectEvent(player));
				players.remove(player.getUniqueId());
				logger.info(player.getName() + " disconnected");
			}
		} else if (line.equals("stop")) {
			stop();
		} else if (!line.isEmpty()) {
			logger.warning("Unknown command: type join NAME, quit NAME or stop");
		}
	}

	/**
	 * Puts an online player in, with the offline-mode UUID of the name; it answers getName, getUniqueId
	 * and Object's methods only.
	 */
	public ProxiedPlayer join(String name) {
		UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		ProxiedPlayer player = (ProxiedPlayer) Proxy.newProxyInstance(ProxiedPlayer.class.getClassLoader(),
				new Class<?>[]{ProxiedPlayer.class}, (self, method, args) -> {
					switch (method.getName()) {
						case "getName":
						case "toString":
							return name;
						case "getUniqueId":
							return id;
						case "hashCode":
							return id.hashCode();
						case "equals":
							return self == args[0];
						default:
							throw new UnsupportedOperationException(method.getName());
					}
				});
		players.put(id, player);
		logger.info(name + " connected");
		return player;
	}

	@Override
	public String getName() {
		return "BungeeCord stand-in";
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return players.values();
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return players.values().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
	}

	@Override
	public ProxiedPlayer getPlayer(UUID id) {
		return players.get(id);
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public File getPluginsFolder() {
		return pluginsFolder;
	}

	@Override
	public void stop() {
		stop("Proxy stopped");
	}

	@Override
	public void stop(String reason) {
		logger.info("Closing: " + reason);
		// Unlike BungeeCord, whose stop disconnects players and disables plug-ins before exiting,
		// this only logs and exits, so no plug-in's onDisable runs.
		System.exit(0);
	}

	private static UnsupportedOperationException refused() {
		return new UnsupportedOperationException("not in the BungeeCord stand-in");
	}

	@Override
	public String getVersion() {
		// BungeeCord answers with its version here; in this stub this and every other member below
		// throws UnsupportedOperationException instead.
		throw refused();
	}

	@Override
	public String getTranslation(String name, Object... args) {
		throw refused();
	}

	@Override
	public Map<String, ServerInfo> getServers() {
		throw refused();
	}

	@Override
	public ServerInfo getServerInfo(String name) {
		throw refused();
	}

	@Override
	public ConfigurationAdapter getConfigurationAdapter() {
		throw refused();
	}

	@Override
	public void setConfigurationAdapter(ConfigurationAdapter adapter) {
		throw refused();
	}

	@Override
	public ReconnectHandler getReconnectHandler() {
		throw refused();
	}

	@Override
	public void setReconnectHandler(ReconnectHandler handler) {
		throw refused();
	}

	@Override
	public void registerChannel(String channel) {
		throw refused();
	}

	@Override
	public void unregisterChannel(String channel) {
		throw refused();
	}

	@Override
	public Collection<String> getChannels() {
		throw refused();
	}

	@Override
	public String getGameVersion() {
		throw refused();
	}

	@Override
	public int getProtocolVersion() {
		throw refused();
	}

	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
		throw refused();
	}

	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
		throw refused();
	}

	@Override
	public CommandSender getConsole() {
		throw refused();
	}

	@Override
	public TaskScheduler getScheduler() {
		throw refused();
	}

	@Override
	public void broadcast(String message) {
		throw refused();
	}

	@Override
	public void broadcast(BaseComponent... message) {
		throw refused();
	}

	@Override
	public void broadcast(BaseComponent message) {
		throw refused();
	}

	@Override
	public ProxyConfig getConfig() {
		throw refused();
	}

	@Override
	public Collection<ProxiedPlayer> matchPlayer(String name) {
		throw refused();
	}

	@Override
	public Title createTitle() {
		throw refused();
	}

	@Override
	public int getOnlineCount() {
		throw refused();
	}

	@Override
	public Collection<String> getDisabledCommands() {
		throw refused();
	}

	@Override
	public Unsafe unsafe() {
		throw refused();
	}

}
