/*
 * Takes a snapshot of one table's operation counters for a server and adds it to a shared
 * statistics table. The constructor drains the database's three counters through pop, so a row
 * covers only the activity since the previous snapshot, and push then upserts it.
 */
package ixririo.plugins.forine.sql.api.performance;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ixririo.commons.sql.WrappedConnection;
import ixririo.plugins.forine.sql.api.databases.SimpleDatabase;

public class PerfTableRow {
	private final String server;
	private final String table;
	private final long saved;
	private final long loaded;
	private final long updated;

	/**
	 * Popping resets each counter to zero, so a second row built straight after this one holds
	 * zeros.
	 */
	public PerfTableRow(String server, SimpleDatabase database) {
		this.server = server;
		this.table = database.getTableName();
		this.saved = database.getTimings().objectsSaved.pop();
		this.loaded = database.getTimings().objectsLoaded.pop();
		this.updated = database.getTimings().updateExecuted.pop();
	}

	public void push(WrappedConnection con) {
		// The counts are longs written into the SQL text, while server and table go through
		// placeholders. On a duplicate key the totals add up, and each avg column becomes the mean
		// of its old value and the new count. For example, avg_saved 10 with saved 4 gives (10 +
		// 4) / 2 = 7.
		String sql = "INSERT INTO `sql_connection_stats` " +
				"(`server`, `table`, `saved`, `loaded`," +
				" `updated`, `avg_saved`, `avg_loaded`, `avg_updated`) " +
				"VALUES (" +
				"?, " +
				"?, " +
				saved + ", " +
				loaded + ", " +
				updated + ", " +
				saved + ", " +
				loaded + ", " +
				updated + ")" +
				" ON DUPLICATE KEY UPDATE " +
				"`saved` = `saved` + " + saved + ", " +
				"`loaded` = `loaded` + " + loaded + ", " +
				"`updated` = `updated` + " + updated + ", " +
				"`avg_saved` = (`avg_saved` + " + saved + ") / 2, " +
				"`avg_loaded` = (`avg_loaded` + " + loaded + ") / 2, " +
				"`avg_updated` = (`avg_updated` + " + updated + ") / 2;";

		try (PreparedStatement statement = con.getConnection().prepareStatement(sql)) {
			statement.setString(1, server);
			statement.setString(2, table);
			statement.execute();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
}
