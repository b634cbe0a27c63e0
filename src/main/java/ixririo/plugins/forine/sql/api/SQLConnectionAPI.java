/*
 * Sets up and hands out database connections once a config reader is installed: the reader
 * supplies host, user, password and database, a shared connection is opened from them, callbacks
 * queued before that moment are run, and a background thread starts writing per-table statistics
 * every 20 seconds. Callers take either the shared connection or a fresh one, and each fresh
 * request records its caller's stack trace. setConfigReader may succeed only once, and
 * getUniqueConnection throws until it has.
 */
package ixririo.plugins.forine.sql.api;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.NonNull;

import ixririo.commons.sql.WrappedConnection;
import ixririo.plugins.forine.sql.api.databases.SimpleDatabase;
import ixririo.plugins.forine.sql.api.performance.PerfTableRow;

public class SQLConnectionAPI {

	/**
	 * Holds one stack trace per getUniqueConnection call; the synchronized wrapper keeps adds from
	 * concurrent threads from corrupting the list.
	 */
	public static final List<StackTraceElement[]> UNIQUE_CONNECTION_REQUESTS = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Holds callbacks queued before setup; the list is set to null after they run, and
	 * waitForConnection reads that null as "setup finished".
	 */
	private static List<Runnable> waitingForConnect = new ArrayList<>();
	private static Function<String, String> configReader;
	private static WrappedConnection shared;

	public static synchronized void setConfigReader(@NonNull Function<String, String> reader) {
		if (configReader != null) {
			throw new IllegalStateException("Config reader is already set");
		}

		configReader = reader;

		// Needs configReader assigned first, since getConfig throws otherwise; the shared
		// connection is also recorded in UNIQUE_CONNECTION_REQUESTS.
		shared = getUniqueConnection("main");

		// Runs after shared is set, so each queued callback's getConnection returns a real
		// connection.
		waitingForConnect.forEach(Runnable::run);

		waitingForConnect = null;

		// The server name is the working directory's name, so a process started in /srv/lobby
		// reports "lobby".
		final String serverName = new File("").getAbsoluteFile().getName();

		new Thread(
				() -> {
					try {
						shared.execute(
								"CREATE TABLE IF NOT EXISTS `sql_connection_stats` (\n" +
										"  `server` VARCHAR(20) NOT NULL,\n" +
										"  `table` VARCHAR(40) NOT NULL,\n" +
										"  `saved` INT NOT NULL DEFAULT 0,\n" +
										"  `loaded` INT NOT NULL DEFAULT 0,\n" +
										"  `updated` INT NOT NULL DEFAULT 0,\n" +
										"  `avg_saved` DOUBLE NOT NULL DEFAULT 0,\n" +
										"  `avg_loaded` DOUBLE NOT NULL DEFAULT 0,\n" +
										"  `avg_updated` DOUBLE NOT NULL DEFAULT 0,\n" +
										"  PRIMARY KEY (`server`, `table`));\n"
						);
					} catch (SQLException e) {
						e.printStackTrace();
					}

					// interrupted() clears the flag, so an interrupt either fails this check or
					// breaks out of sleep, ending the loop.
					while (!Thread.interrupted()) {
						try {
							Thread.sleep(20000);
						} catch (InterruptedException e) {
							break;
						}

						final List<PerfTableRow> rows = new ArrayList<>();

						// Snapshots the rows under the lock that constructors also take; pushing
						// happens after release so slow writes don't block registration.
						synchronized (SimpleDatabase.DATABASES) {
							for (SimpleDatabase database : SimpleDatabase.DATABASES) {
								rows.add(new PerfTableRow(serverName, database));
							}
						}

						for (PerfTableRow row : rows) {
							row.push(shared);
						}
					}

					System.out.println("Exiting statistics thread");
				},
				"MySQL statistics thread"
		).start();
	}

	/**
	 * Shares the class lock with setConfigReader, so a callback can't be added between the queue
	 * run and the null assignment and be lost; after setup it runs at once on the caller's thread.
	 */
	public static synchronized void waitForConnection(@NonNull Object source, @NonNull Consumer<WrappedConnection> action) {
		if (waitingForConnect == null) {
			action.accept(getConnection(source));
		} else {
			waitingForConnect.add(() -> {
				action.accept(getConnection(source));
			});
		}
	}

	/**
	 * @deprecated do not use
	 */
	@Deprecated
	public static WrappedConnection getConnection(@NonNull Object source) {
		System.out.println("[ForineSQL] " + source + " requested database connection");

		// Returns null until setConfigReader has run, unlike getUniqueConnection, which throws.
		return shared;
	}

	public static WrappedConnection getUniqueConnection(@NonNull Object source) {
		System.out.println("[ForineSQL] " + source + " requested unique database connection");

		// Builds an exception only to capture the current call path; nothing is thrown.
		UNIQUE_CONNECTION_REQUESTS.add(new Exception().getStackTrace());

		return new WrappedConnection(
				getConfig("host"),
				getConfig("user"),
				getConfig("password"),
				getConfig("database")
		);
	}

	private static String getConfig(@NonNull String key) {
		if (configReader == null) {
			throw new IllegalStateException("SQLConnection is not enabled!");
		}

		return configReader.apply(key);
	}

}
