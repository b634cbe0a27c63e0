/*
 * Tests SimpleDatabase and the SQLBoilerplate queries on the Item table, which is dropped and
 * recreated before each test. It covers the query built from field order, how readOnly and
 * excludeFromUpdate columns behave on repeated saves, creating an entry for a missing key, the
 * select helpers, the counters, and async calls.
 */
package ixririo.plugins.forine.sql.api.databases;

import static ixririo.plugins.forine.sql.TestSupport.rows;
import static ixririo.plugins.forine.sql.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ixririo.commons.sql.SQLBoilerplate;
import ixririo.commons.sql.annotations.DataField;
import ixririo.commons.sql.annotations.DataTable;
import ixririo.commons.sql.parsed.ParsedDataClass;
import ixririo.plugins.forine.sql.TestSupport;
import ixririo.plugins.forine.sql.TestSupport.Item;
import ixririo.plugins.forine.sql.TestSupport.Perk;
import ixririo.plugins.forine.sql.api.databases.entry.AbstractDataEntry;

class SimpleDatabaseTest {

	/**
	 * SWIM is ordinal 1, so it is stored as the class name plus "/1".
	 */
	private static final String PERK_SWIM = Perk.class.getName() + "/1";

	/**
	 * JUnit makes a new test instance for each test, so each test gets its own database and
	 * counters.
	 */
	private final SimpleDatabase<Integer, Item> database = new SimpleDatabase<>(TestSupport.connection(), Item.class, "id");

	@BeforeEach
	void createTable() throws Exception {
		sql("DROP TABLE IF EXISTS `test_items`");
		database.createTableIfNotExists();
	}

	/**
	 * loadObject creates an entry for an id that has no row, and the helper then fills it in
	 * without saving.
	 */
	private Item item(int id, String label, int created, String owner) {
		Item item = database.loadObject(id);
		item.label = label;
		item.created = created;
		item.owner = owner;
		item.perk = Perk.SWIM;
		return item;
	}

	@Test
	void parsedClassBuildsItsQueriesInFieldOrder() {
		ParsedDataClass parsed = SQLBoilerplate.parse(Item.class);
		assertSame(parsed, SQLBoilerplate.parse(Item.class));
		assertEquals("CREATE TABLE IF NOT EXISTS `test_items` (`id` INT PRIMARY KEY,`label` TEXT,`created` INT(32),"
				+ "`owner` TEXT,`perk` TEXT);", parsed.getCreateTableIfNotExistsQuery());
		assertThrows(IllegalArgumentException.class, () -> parsed.prepareInsertOrUpdateQuery("not an item"));
		assertThrows(IllegalArgumentException.class, () -> SQLBoilerplate.parse(String.class));
		assertThrows(IllegalStateException.class, () -> SQLBoilerplate.createTableIfNotExists(TestSupport.connection(), Broken.class));
	}

	@Test
	void insertOrUpdateKeepsReadOnlyAndExcludedColumns() throws Exception {
		database.saveObject(item(1, "first", 10, "ann"));
		database.saveObject(item(1, "second", 20, "bob"));

		assertEquals(List.of(List.of("1", "second", "10", "ann", PERK_SWIM)), rows("SELECT * FROM `test_items`"));
		Item loaded = database.loadObject(1);
		assertEquals("second", loaded.label);
		assertEquals(10, loaded.created);
		assertEquals(Perk.SWIM, loaded.perk);
	}

	@Test
	@SuppressWarnings("deprecation")
	void deprecatedQueryQuotesValuesAndLeavesReadOnlyOut() throws Exception {
		Item item = item(2, "it's \\", 5, "ann");
		sql(SQLBoilerplate.getInsertOrUpdateQuery(item));
		assertEquals("it's \\", database.loadObject(2).label);

		item.owner = "bob";
		item.label = "again";
		sql(SQLBoilerplate.getInsertOrUpdateQuery(item));
		assertEquals(List.of(Arrays.asList("2", "again", null, "ann", PERK_SWIM)), rows("SELECT * FROM `test_items`"));
	}

	@Test
	@SuppressWarnings("deprecation")
	void savesAgainWhenNoColumnIsUpdatable() throws Exception {
		SimpleDatabase<Integer, Key> keys = new SimpleDatabase<>(TestSupport.connection(), Key.class, "id");
		sql("DROP TABLE IF EXISTS `test_keys`");
		keys.createTableIfNotExists();
		assertTrue(keys.saveObject(keys.loadObject(7)));
		assertTrue(keys.saveObject(keys.loadObject(7)));
		sql(SQLBoilerplate.getInsertOrUpdateQuery(keys.loadObject(7)));
		assertEquals(List.of(List.of("7")), rows("SELECT * FROM `test_keys`"));
	}

	@Test
	void loadsTheRowOrCreatesTheKeyAndCountsEachCall() throws Exception {
		Item created = database.loadObject(3);
		assertTrue(created.usable());
		assertEquals("new", created.label);
		assertTrue(rows("SELECT * FROM `test_items`").isEmpty());

		assertTrue(database.saveObject(item(3, "saved", 0, null)));
		assertEquals("saved", database.loadObject(3).label);
		// An Item built directly, not through loadObject, is refused.
		assertThrows(IllegalArgumentException.class, () -> database.saveObject(new Item()));

		database.update("UPDATE `test_items` SET `label` = 'updated'");
		assertEquals("updated", database.selectOne("SELECT * FROM `test_items` WHERE `id` = 3").label);
		assertEquals(1, database.select("SELECT * FROM `test_items` WHERE `id` > 0").size());
		assertNull(database.selectOne("SELECT * FROM `test_items` WHERE `id` = 4"));
		// A failed query returns null instead of throwing.
		assertNull(database.selectList("SELECT * FROM `no_such_table`"));

		// pop returns the count and resets it to zero. The 5 loads are the three loadObject calls,
		// one of them inside item, plus the selectOne and the select that found a row. The lookups
		// that found nothing add none.
		assertEquals(1, database.getTimings().objectsSaved.pop());
		assertEquals(0, database.getTimings().objectsSaved.pop());
		assertEquals(5, database.getTimings().objectsLoaded.pop());
		assertEquals(1, database.getTimings().updateExecuted.pop());
		assertTrue(SimpleDatabase.DATABASES.contains(database));
	}

	@Test
	void savesAndLoadsAsync() throws Exception {
		// The save of a bare Item runs off this thread, so its failure does not reach the test.
		// The wait covers the valid async write.
		database.saveObjectAsync(item(5, "async", 0, null));
		database.saveObjectAsync(new Item());

		TestSupport.waitUntil(() -> !rows("SELECT * FROM `test_items`").isEmpty());

		CompletableFuture<Item> loaded = new CompletableFuture<>();
		database.loadObjectAsync(5, loaded::complete);
		assertEquals("async", loaded.get(5, TimeUnit.SECONDS).label);
	}

	/**
	 * The invalid column type makes table creation fail.
	 */
	@DataTable(name = "test_broken")
	public static class Broken {
		@DataField(sqlType = "NO SUCH TYPE")
		public int id;
	}

	/**
	 * An entry whose only column is its key, left out of the update.
	 */
	@DataTable(name = "test_keys")
	public static class Key extends AbstractDataEntry<Integer> {
		@DataField(sqlType = "INT PRIMARY KEY", excludeFromUpdate = true)
		public int id;

		@Override
		@SuppressWarnings("deprecation")
		protected void loadData(ResultSet set) throws SQLException {
			SQLBoilerplate.deserializePrimitivesAndStrings(this, set);
		}

		@Override
		protected void createData(Integer key) {
			this.id = key;
		}
	}

}
