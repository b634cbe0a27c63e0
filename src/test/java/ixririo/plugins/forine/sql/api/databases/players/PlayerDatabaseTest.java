/*
 * Tests PlayerDatabase on the Hero table: creating a new player, saving, loading back through
 * another instance and asynchronously, and the processSelectedEntry hook applied to raw
 * selections.
 */
package ixririo.plugins.forine.sql.api.databases.players;

import static ixririo.plugins.forine.sql.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ixririo.plugins.forine.sql.TestSupport;
import ixririo.plugins.forine.sql.TestSupport.Hero;
import ixririo.plugins.forine.sql.TestSupport.Perk;

class PlayerDatabaseTest {

	/**
	 * A random id per test instance keeps each test's rows apart.
	 */
	private final UUID uuid = UUID.randomUUID();

	@BeforeEach
	void createTable() throws Exception {
		sql("DROP TABLE IF EXISTS `test_heroes`");
		new PlayerDatabase<>(TestSupport.connection(), Hero.class).createTableIfNotExists();
	}

	@Test
	void newPlayerIsCreatedChangedSavedAndLoadedBack() throws Exception {
		PlayerDatabase<Hero> database = new PlayerDatabase<>(TestSupport.connection(), Hero.class);
		Hero hero = database.loadPlayer(uuid, "alice");
		assertEquals("alice", hero.getName());
		assertEquals(1, hero.level);

		hero.level = 7;
		hero.perks.addAll(EnumSet.of(Perk.FLY, Perk.DIG));
		hero.uses.put(Perk.FLY, 12);
		database.savePlayer(hero);

		CompletableFuture<Hero> future = new CompletableFuture<>();
		// A second database instance makes the load come from SQL and not from an object in
		// memory.
		new PlayerDatabase<>(TestSupport.connection(), Hero.class).loadPlayerAsync(uuid, "alice2", future::complete);
		Hero loaded = future.get(5, TimeUnit.SECONDS);
		assertEquals(uuid, loaded.getUuid());
		assertEquals("alice2", loaded.getName());
		assertEquals(7, loaded.level);
		assertEquals(EnumSet.of(Perk.FLY, Perk.DIG), loaded.perks);
		assertEquals(Map.of(Perk.FLY, 12), loaded.uses);

		loaded.level = 8;
		database.savePlayerAsync(loaded);
		// savePlayerAsync is not awaited, so this polls until level 8 can be read.
		TestSupport.waitUntil(() -> database.loadPlayer(uuid, "alice").level == 8);
		assertEquals(8, database.loadPlayer(uuid, "alice").level);
	}

	@Test
	void selectionsPassThroughProcessSelectedEntries() {
		Hero replacement = new Hero();
		PlayerDatabase<Hero> database = new PlayerDatabase<>(TestSupport.connection(), Hero.class) {
			@Override
			protected Hero processSelectedEntry(Hero entry) {
				return "bob".equals(entry.getName()) ? replacement : entry;
			}
		};
		database.savePlayer(database.loadPlayer(uuid, "bob"));
		database.savePlayer(database.loadPlayer(UUID.randomUUID(), "carl"));

		String all = "SELECT * FROM `test_heroes`";
		assertEquals(List.of("carl", "bob"), database.getDatabase().selectList(all + " ORDER BY `name`").stream()
				.map(hero -> hero == replacement ? "bob" : hero.getName()).toList());
		assertSame(replacement, database.getDatabase().selectOne(all + " WHERE `name` = 'bob'"));
		assertEquals(2, database.getDatabase().select(all).size());
		assertNull(database.getDatabase().selectOne(all + " WHERE `name` = 'dan'"));
	}

}
