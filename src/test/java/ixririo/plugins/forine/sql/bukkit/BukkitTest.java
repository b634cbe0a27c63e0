/*
 * Starts one server with the installed plug-in for the whole class and runs tasks on its main
 * thread through onMain. The tests check the written config and the connection, the caching player
 * database's shared instances and update-driven eviction, removal on quit, and the warning for
 * main-thread database use.
 */
package ixririo.plugins.forine.sql.bukkit;

import static ixririo.plugins.forine.sql.TestSupport.connection;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ixririo.apps.forine.notifyserver.api.NotifyAPI;
import ixririo.commons.sql.annotations.DataTable;
import ixririo.plugins.forine.sql.NotifyManager;
import ixririo.plugins.forine.sql.TestSupport;
import ixririo.plugins.forine.sql.TestSupport.Hero;
import ixririo.plugins.forine.sql.api.SQLConnectionAPI;
import ixririo.plugins.forine.sql.api.databases.players.PlayerDatabase;
import ixririo.plugins.forine.sql.api.databases.players.impl.caching.BukkitCachingPlayerDatabase;
import ixririo.plugins.forine.sql.api.databases.players.impl.simple.BukkitPlayerDatabase;

/**
 * The plug-in's jar in the Bukkit stand-in, started in this JVM; each test's database calls run off the
 * main thread unless a test puts them on it.
 */
class BukkitTest {

	/**
	 * The field is static, so the folder is shared by the one server that all tests use.
	 */
	@TempDir
	static Path folder;

	@BeforeAll
	static void start() throws Exception {
		TestSupport.installPlugin(folder);
		new Thread(() -> Bukkit.run(folder.toFile()), "Server thread").start();
		onMain(() -> null);
		new PlayerDatabase<>(connection(), Hero.class).createTableIfNotExists();
		new PlayerDatabase<>(connection(), OtherHero.class).createTableIfNotExists();
	}

	/**
	 * The task runs on the server's main thread, and the caller waits up to 30 seconds. Any
	 * Throwable, including assertion errors, is passed back through the future, and get rethrows
	 * it wrapped.
	 */
	static <T> T onMain(Callable<T> task) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Bukkit.runTask(() -> {
			try {
				result.complete(task.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	static void command(String line) throws Exception {
		onMain(() -> {
			Bukkit.command(line);
			return null;
		});
	}

	@Test
	@SuppressWarnings("deprecation")
	void startWritesTheDefaultConfigAndReadsIt() throws Exception {
		assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()),
				Files.readString(folder.resolve("plugins/ForineSQL/config.yml")));
		assertNotNull(BukkitSQLConnection.getInstance().getNotifyManager());
		assertSame(NotifyManager.getInstance(), BukkitSQLConnection.getInstance().getNotifyManager());
		assertTrue(SQLConnectionAPI.getConnection("test").getConnection().isValid(5));
	}

	/**
	 * The fields are inherited from Hero, but the table is different, which the eviction test
	 * needs.
	 */
	@DataTable(name = "test_other_heroes")
	public static class OtherHero extends Hero {
	}

	@Test
	void cachingDatabaseSharesOneInstanceUntilAnUpdateIsAnnounced() {
		UUID id = UUID.randomUUID();
		PlayerDatabase<Hero> plain = new PlayerDatabase<>(connection(), Hero.class);
		plain.savePlayer(plain.loadPlayer(id, "ann"));
		BukkitCachingPlayerDatabase<Hero> cache = new BukkitCachingPlayerDatabase<>(connection(), Hero.class);
		BukkitCachingPlayerDatabase<Hero> sameTable = new BukkitCachingPlayerDatabase<>(connection(), Hero.class);
		BukkitCachingPlayerDatabase<Hero> otherTable = new BukkitCachingPlayerDatabase<>(connection(), OtherHero.class);

		Hero hero = cache.loadPlayer(id, "ann");
		// The second load returns the cached instance even though the name passed is different.
		assertSame(hero, cache.loadPlayer(id, "bob"));
		assertSame(hero, cache.getDatabase().selectOne("SELECT * FROM `test_heroes` WHERE `uuid` = '" + id + "'"));
		assertSame(hero, cache.getCachedEntry(id));
		// Only the cached instance may be saved through the cache, so a separately loaded Hero is
		// refused.
		assertThrows(IllegalArgumentException.class, () -> cache.savePlayer(plain.loadPlayer(id, "ann")));

		sameTable.loadPlayer(id, "ann");
		otherTable.loadPlayer(id, "ann");
		// The notice names another database, so nothing is evicted.
		NotifyAPI.notify("data-updated", new String[]{"other_database", "test_heroes", id.toString(), ""});
		assertNotNull(sameTable.getCachedEntry(id));

		// Saving through the cache announces the update. This evicts the entry from the other
		// cache on the same table, but not from the cache on the other table.
		cache.savePlayer(hero);
		assertNull(sameTable.getCachedEntry(id));
		assertNotNull(otherTable.getCachedEntry(id));
		otherTable.clear();
		assertNull(otherTable.getCachedEntry(id));
	}

	@Test
	void asyncLoadGoesThroughTheCache() throws Exception {
		UUID id = UUID.randomUUID();
		BukkitCachingPlayerDatabase<Hero> cache = new BukkitCachingPlayerDatabase<>(connection(), Hero.class);
		Hero hero = cache.loadPlayer(id, "hal");
		CompletableFuture<Hero> loaded = new CompletableFuture<>();
		cache.loadPlayerAsync(id, "hal", loaded::complete);
		assertSame(hero, loaded.get(5, TimeUnit.SECONDS));

		// After clear(id), an async load reads the row again and caches the new entry.
		cache.clear(id);
		CompletableFuture<Hero> fresh = new CompletableFuture<>();
		cache.loadPlayerAsync(id, "hal", fresh::complete);
		assertSame(fresh.get(5, TimeUnit.SECONDS), cache.getCachedEntry(id));
	}

	@Test
	void quitClearsTheEntryAfterTheDeferredTaskWhileClearOnExitHolds() throws Exception {
		BukkitCachingPlayerDatabase<Hero> cache = new BukkitCachingPlayerDatabase<>(connection(), Hero.class);
		command("join erin");
		Player erin = Bukkit.getPlayer(new Player("erin").getUniqueId());
		CompletableFuture<Hero> loaded = new CompletableFuture<>();
		new BukkitPlayerDatabase<>(connection(), Hero.class).loadPlayerAsync(erin, loaded::complete);
		assertEquals("erin", loaded.get(5, TimeUnit.SECONDS).getName());
		Hero hero = cache.loadPlayer(erin);
		assertEquals("erin", hero.getName());

		// Within the main-thread task that runs quit, the entry is still cached, so removal is
		// deferred. The next main-thread task sees that it is gone.
		assertSame(hero, onMain(() -> {
			Bukkit.command("quit erin");
			return cache.getCachedEntry(erin.getUniqueId());
		}));
		assertNull(onMain(() -> cache.getCachedEntry(erin.getUniqueId())));

		// With clearOnExit off, quitting leaves the entry cached.
		cache.setClearOnExit(false);
		command("join erin");
		hero = cache.loadPlayer(Bukkit.getPlayer(erin.getUniqueId()));
		command("quit erin");
		assertSame(hero, onMain(() -> cache.getCachedEntry(erin.getUniqueId())));
	}

	@Test
	void mainThreadUseIsWarnedOfButNotWhileEnabling() throws Exception {
		List<String> warnings = new CopyOnWriteArrayList<>();
		// The handler collects every message that the plug-in logs.
		Logger logger = BukkitSQLConnection.getInstance().getLogger();
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				warnings.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		PlayerDatabase<Hero> database = new PlayerDatabase<>(connection(), Hero.class);
		UUID id = UUID.randomUUID();

		// A load off the main thread gives no warning.
		database.loadPlayer(id, "gil");
		onMain(() -> {
			// Loads made inside a plug-in's onEnable on the main thread are not warned of either.
			Bukkit.getPluginManager().enablePlugin(new JavaPlugin() {
				@Override
				public void onEnable() {
					database.loadPlayer(id, "gil");
				}
			});
			return null;
		});
		assertEquals(List.of(), warnings);

		// An ordinary main-thread load logs the table and data class, then a compact stack trace
		// that shows this test class and a count of skipped lines.
		onMain(() -> database.loadPlayer(id, "gil"));
		assertEquals("Trying to access MySQL database in main thread: db = , table = `test_heroes`, data class = "
				+ Hero.class.getName(), warnings.get(0));
		assertEquals("Compact stacktrace:", warnings.get(1));
		assertTrue(warnings.contains("\t(3 lines skipped)"), warnings.toString());
		assertTrue(warnings.stream().anyMatch(line -> line.startsWith("\tat " + getClass().getName())), warnings.toString());
	}

}
