/*
 * Tests SQLConnectionAPI in a fixed order. The first test sets the single config reader, checks
 * how queued and late connection requests are answered, and exercises a unique WrappedConnection.
 * The second test depends on that reader and checks how pushed statistics rows add up.
 */
package ixririo.plugins.forine.sql.api;

import static ixririo.plugins.forine.sql.TestSupport.rows;
import static ixririo.plugins.forine.sql.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ixririo.commons.sql.WrappedConnection;
import ixririo.plugins.forine.sql.TestSupport;
import ixririo.plugins.forine.sql.TestSupport.Item;
import ixririo.plugins.forine.sql.api.databases.SimpleDatabase;
import ixririo.plugins.forine.sql.api.performance.PerfTableRow;

/**
 * One JVM per test class: the config reader is set once, by the first test.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SQLConnectionAPITest {

	/**
	 * Runs first because the reader can only be set once, and the later test needs it.
	 */
	@Test
	@Order(1)
	@SuppressWarnings("deprecation")
	void connectionsAreQueuedUntilTheReaderIsSetThenGivenAtOnce() throws Exception {
		List<WrappedConnection> given = new ArrayList<>();
		// No reader is set yet, so the callback is only queued and a unique connection cannot be
		// made.
		SQLConnectionAPI.waitForConnection("early", given::add);
		assertTrue(given.isEmpty());
		assertThrows(IllegalStateException.class, () -> SQLConnectionAPI.getUniqueConnection("early"));

		// Setting the reader hands the shared connection to the queued callback. A second
		// setConfigReader throws.
		SQLConnectionAPI.setConfigReader(TestSupport.CONFIG::get);
		assertThrows(IllegalStateException.class, () -> SQLConnectionAPI.setConfigReader(TestSupport.CONFIG::get));
		WrappedConnection shared = SQLConnectionAPI.getConnection("test");
		assertEquals(List.of(shared), given);
		// Once a connection exists, a new waiter is called immediately.
		SQLConnectionAPI.waitForConnection("late", given::add);
		assertEquals(List.of(shared, shared), given);

		// Each unique request is recorded, so the size grows by one.
		int requests = SQLConnectionAPI.UNIQUE_CONNECTION_REQUESTS.size();
		WrappedConnection unique = SQLConnectionAPI.getUniqueConnection("test");
		assertNotSame(shared, unique);
		assertEquals(requests + 1, SQLConnectionAPI.UNIQUE_CONNECTION_REQUESTS.size());

		// The same Connection comes back until it is closed. After that, getConnection opens a new
		// one.
		Connection first = unique.getConnection();
		assertSame(first, unique.getConnection());
		first.close();
		assertNotSame(first, unique.getConnection());
		// The table is dropped and created again, so the single row read back is the 4 inserted
		// here.
		unique.execute("DROP TABLE IF EXISTS `test_wrapped`");
		unique.execute("CREATE TABLE `test_wrapped` (`n` INT)");
		unique.execute("INSERT INTO `test_wrapped` VALUES (4)");
		List<Integer> read = new ArrayList<>();
		unique.executeQuery("SELECT `n` FROM `test_wrapped`", set -> {
			try {
				set.next();
				read.add(set.getInt(1));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals(List.of(4), read);
	}

	@Test
	@Order(2)
	void statisticsRowsAddCountsAndAverageThem() throws Exception {
		// The statistics table appears after the reader is set and may not exist yet, so this
		// polls for it.
		TestSupport.waitUntil(() -> !rows("SHOW TABLES LIKE 'sql_connection_stats'").isEmpty());
		// Rows left from earlier runs are cleared, so the sums start from zero.
		sql("DELETE FROM `sql_connection_stats` WHERE `server` = 'test'");

		SimpleDatabase<Integer, Item> database = new SimpleDatabase<>(TestSupport.connection(), Item.class, "id");
		database.getTimings().objectsSaved.counter = 10;
		database.getTimings().objectsLoaded.counter = 4;
		// A push reads and resets the counters. The second push therefore adds 30 saved, 0 loaded
		// and 2 updates.
		new PerfTableRow("test", database).push(SQLConnectionAPI.getConnection("test"));
		database.getTimings().objectsSaved.counter = 30;
		database.getTimings().updateExecuted.counter = 2;
		new PerfTableRow("test", database).push(SQLConnectionAPI.getConnection("test"));

		// Totals are 10+30=40 saved, 4+0=4 loaded and 0+2=2 updates. Divided by the two pushes,
		// the averages are 20.0, 2.0 and 1.0.
		assertEquals(List.of(List.of("test", "test_items", "40", "4", "2", "20.0", "2.0", "1.0")),
				rows("SELECT * FROM `sql_connection_stats` WHERE `server` = 'test'"));
		assertEquals(0, database.getTimings().objectsSaved.counter);
	}

}
