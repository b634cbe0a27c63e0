/*
 * Runs the plug-in under BungeeCord in two ways. One way starts a separate proxy JVM and drives it
 * through stdin and a log file, to check the config copy and the shutdown when the database key is
 * missing. The other builds the proxy in this JVM and loads player entries from a joined player
 * through both the simple and the caching player databases.
 */
package ixririo.plugins.forine.sql;

import static ixririo.plugins.forine.sql.TestSupport.connection;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import ixririo.plugins.forine.sql.TestSupport.Hero;
import ixririo.plugins.forine.sql.api.databases.players.impl.caching.BungeeCachingPlayerDatabase;
import ixririo.plugins.forine.sql.api.databases.players.impl.simple.BungeePlayerDatabase;

class BungeeTest {

	/**
	 * The BungeeCord stand-in in its own JVM, as the proxy runs: the host's classes on the class path, the
	 * plug-in's only in its jar.
	 */
	private static Process startProxy(Path folder) throws IOException {
		// Any class-path entry under the working directory holds the plug-in's own build output,
		// and is dropped.
		String own = new File(System.getProperty("user.dir")).getAbsolutePath();
		// The host's entries stay, so the plug-in's classes can only come from the installed jar.
		// The Bukkit entry is filtered out by name.
		String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(entry -> !entry.startsWith(own) && !entry.contains("bukkit-stand-in"))
				.collect(Collectors.joining(File.pathSeparator));
		// Uses the java binary of the running JVM and passes the server folder as the only
		// argument. Merging stderr into proxy.log lets the assertions read all the output.
		return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", classPath, BungeeCord.class.getName(), folder.toString())
				.redirectErrorStream(true).redirectOutput(folder.resolve("proxy.log").toFile()).start();
	}

	@Test
	void startCopiesTheConfigOnceAndStopsTheProxyWithoutDatabase(@TempDir Path folder) throws Exception {
		TestSupport.installPlugin(folder);
		Process proxy = startProxy(folder);
		// The newline submits the command to the proxy's console.
		proxy.getOutputStream().write("stop\n".getBytes());
		proxy.getOutputStream().flush();
		assertTrue(proxy.waitFor(60, TimeUnit.SECONDS));
		String log = Files.readString(folder.resolve("proxy.log"));
		assertTrue(log.contains("Enabled plugin ForineSQL"), log);
		Path config = folder.resolve("plugins/ForineSQL/config.yml");
		assertEquals(TestSupport.CONFIG, new Yaml().load(Files.readString(config)));

		// The key is removed from the config that was already copied, so the second start must
		// keep this file and not write the default again.
		Map<String, String> changed = new Yaml().load(Files.readString(config));
		changed.remove("database");
		Files.writeString(config, new Yaml().dump(changed));
		// No stop command is sent this time. The wait only succeeds if the failed enable shuts the
		// proxy down by itself.
		assertTrue(startProxy(folder).waitFor(60, TimeUnit.SECONDS), "the proxy stops by itself");
		log = Files.readString(folder.resolve("proxy.log"));
		assertTrue(log.contains("database is marked non-null but is null"), log);
		assertEquals(changed, new Yaml().load(Files.readString(config)));
	}

	@Test
	void databasesLoadFromAProxiedPlayer(@TempDir Path folder) throws Exception {
		// The instance is set before NotifyManager is built and before a player joins, because
		// both steps run against this proxy.
		BungeeCord proxy = new BungeeCord(folder.toFile());
		ProxyServer.setInstance(proxy);
		new NotifyManager(TestSupport.CONFIG.get("database"));
		ProxiedPlayer player = proxy.join("fay");

		BungeePlayerDatabase<Hero> database = new BungeePlayerDatabase<>(connection(), Hero.class);
		database.createTableIfNotExists();
		Hero hero = database.loadPlayer(player);
		assertEquals("fay", hero.getName());
		assertEquals(player.getUniqueId(), hero.getUuid());

		BungeeCachingPlayerDatabase<Hero> cache = new BungeeCachingPlayerDatabase<>(connection(), Hero.class);
		CompletableFuture<Hero> loaded = new CompletableFuture<>();
		// loadPlayerAsync returns before the callback runs, so the future waits for the entry for
		// up to five seconds.
		cache.loadPlayerAsync(player, loaded::complete);
		assertEquals("fay", loaded.get(5, TimeUnit.SECONDS).getName());
		// Both loads return one object, which shows that the second is served from the cache.
		assertSame(cache.loadPlayer(player), cache.loadPlayer(player));
		assertEquals("fay", cache.loadPlayer(player).getName());
	}

}
