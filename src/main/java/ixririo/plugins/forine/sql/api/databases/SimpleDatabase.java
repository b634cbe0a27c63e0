/*
 * Maps the rows of one table to DataEntry objects: each row becomes a fresh instance built through
 * the data class's public no-args constructor and filled by load, while saves hand the object to
 * SQLBoilerplate's insert-or-update. Each instance registers itself in the static DATABASES list,
 * which SQLConnectionAPI's statistics thread reads to push the TableTimings counters that loads,
 * saves and updates increment. When Bukkit is on the classpath, the database methods first call
 * BukkitSyncChecker; the async variants run the same methods on a per-instance cached thread pool.
 * SQL failures are printed to stderr and come back as null or false rather than thrown.
 */
package ixririo.plugins.forine.sql.api.databases;

import java.lang.reflect.Constructor;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import lombok.NonNull;

import ixririo.commons.sql.SQLBoilerplate;
import ixririo.commons.sql.WrappedConnection;
import ixririo.commons.sql.parsed.ParsedDataField;
import ixririo.plugins.forine.sql.api.databases.entry.DataEntry;
import ixririo.plugins.forine.sql.api.performance.TableTimings;
import ixririo.plugins.forine.sql.bukkit.BukkitSyncChecker;

/**
 * Simple database class used to store and load objects.
 *
 * @param <K> type of key column
 * @param <V> type of value
 */
public class SimpleDatabase<K, V extends DataEntry<K>> {

	/**
	 * The raw-typed registry is shared with the statistics thread, so every access should be
	 * inside synchronized(DATABASES), as the constructor's add is.
	 */
	public static final List<SimpleDatabase> DATABASES = new ArrayList<>();

	public static final boolean BUKKIT;

	static {
		// Probes for Bukkit by name, so BukkitSyncChecker is only called when that class loads.
		boolean bukkit;

		try {
			Class.forName("org.bukkit.Bukkit");

			bukkit = true;
		} catch (ClassNotFoundException e) {
			bukkit = false;
		}

		BUKKIT = bukkit;
	}

	private final WrappedConnection connection;

	/**
	 * Type of value
	 */
	private final Class<? extends V> dataClass;
	/**
	 * Table name in database
	 */
	private final String tableName;
	/**
	 * Name of key column in table
	 */
	private final String keyColumn;
	/**
	 * No-args constructor of value
	 */
	private final Constructor<? extends V> constructor;

	/**
	 * A cached pool makes threads on demand and reuses idle ones, so many queued async calls can
	 * run at once.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private final TableTimings timings = new TableTimings();

	public SimpleDatabase(WrappedConnection connection, Class<? extends V> dataClass, String keyColumn) {
		this.connection = connection;

		this.dataClass = dataClass;

		this.keyColumn = keyColumn;

		this.tableName = SQLBoilerplate.getTableName(dataClass);

		try {
			// getConstructor finds only a public no-args constructor; a class without one fails
			// here with IllegalArgumentException instead of at the first load.
			this.constructor = dataClass.getConstructor();

			this.constructor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("Class must have no args constructor", e);
		}

		// Registration happens in the constructor, so even an instance whose later calls fail is
		// reported by the statistics thread.
		synchronized (DATABASES) {
			DATABASES.add(this);
		}
	}

	public void createTableIfNotExists() {
		printSyncWarning();

		SQLBoilerplate.createTableIfNotExists(this.connection, this.dataClass);
	}

	/**
	 * @param query must start with {@code SELECT * FROM `TABLE_NAME` WHERE}
	 * @return set of objects that matched query, or null if exception occurred
	 */
	public Set<V> select(String query) {
		List<V> list = this.selectList(query);

		// The HashSet collapses entries that are equal under V's equals and hashCode, so it can
		// hold fewer items than the list.
		return list != null ? new HashSet<>(list) : null;
	}

	/**
	 * @param query must start with {@code SELECT * FROM `TABLE_NAME` WHERE}
	 * @return list of objects that matched query, or null if exception occurred
	 */
	public List<V> selectList(String query) {
		printSyncWarning();

		// The query runs as given with no parameters bound, so any values must already be in the
		// text.
		try (PreparedStatement statement = this.connection.getConnection().prepareStatement(query)) {
			try (ResultSet resultSet = statement.executeQuery()) {
				List<V> result = new ArrayList<>();

				while (resultSet.next()) {
					try {
						// Each row gets a new instance; reflection failures become
						// IllegalStateException, which is not caught by the SQLException handler
						// and reaches the caller.
						V object = this.constructor.newInstance();

						object.load(resultSet);

						result.add(object);

						// Counts per row, so a 5-row result adds 5 to objectsLoaded.
						this.timings.objectsLoaded.count();
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				}

				return result;
			}
		} catch (SQLException e) {
			System.err.println("Failed to select list");
			System.err.println("\tthis class = " + this.getClass().getName());
			System.err.println("\ttable name = " + this.tableName);
			System.err.println("\tquery = " + query);

			e.printStackTrace();

			return null;
		}
	}

	/**
	 * @see #selectList(String)
	 */
	public V selectOne(String query) {
		List<V> result = this.selectList(query);

		// null means either a failed query or no match; the caller can't tell the two apart.
		return (result != null && result.size() != 0) ? result.get(0) : null;
	}

	/**
	 * Loads data. If object is not present in database, creates new one and returns it.
	 */
	public V loadObject(@NonNull K key) {
		// The table and key column names are concatenated into the SQL; only the key value is
		// bound as a parameter.
		String query = "SELECT * FROM `" + this.tableName + "` WHERE `" + this.keyColumn + "`=?;";

		try (PreparedStatement statement = this.connection.getConnection().prepareStatement(query)) {
			// The setter is chosen by the key's runtime class; when SQLBoilerplate has none, the
			// key's toString() is bound as a string instead.
			ParsedDataField.ValueSetter valueSetter = ParsedDataField.getSetterForType(key.getClass(), null);

			if (valueSetter == null) {
				statement.setString(1, key.toString());
			} else {
				valueSetter.set(1, statement, key);
			}

			printSyncWarning();

			try (ResultSet set = statement.executeQuery()) {
				try {
					final V result = this.constructor.newInstance();

					// Only the first row is read; a missing row yields create(key) defaults, which
					// are not written until saveObject is called.
					if (set.next()) {
						result.load(set);
					} else {
						result.create(key);
					}

					// Counts a load even when the object was created rather than read.
					this.timings.objectsLoaded.count();

					return result;
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		} catch (SQLException e) {
			System.err.println("Failed to load object");
			System.err.println("\tthis class = " + this.getClass().getName());
			System.err.println("\ttable name = " + this.tableName);
			System.err.println("\tkey = " + key);

			e.printStackTrace();

			return null;
		}
	}

	/**
	 * Submits a task to the database's cached executor that loads the object
	 * and passes it to the consumer.
	 *
	 * @see #loadObject(Object)
	 */
	public void loadObjectAsync(final K key, final Consumer<V> consumer) {
		this.executor.submit(() -> {
			// The consumer runs on a pool thread and receives null if the SQL fails.
			consumer.accept(loadObject(key));
		});
	}

	/**
	 * @return whether save was successful
	 */
	public boolean saveObject(@NonNull V object) {
		// Rejects an instance that was never loaded or created, such as one built with plain new,
		// before any database work.
		if (!object.usable()) {
			throw new IllegalArgumentException(object + " is not usable (load it first)");
		}

		try {
			printSyncWarning();

			SQLBoilerplate.parse(this.dataClass).executeInsertOrUpdateQuery(this.connection, object);

			this.timings.objectsSaved.count();

			return true;
		} catch (SQLException e) {
			System.err.println("Failed to save object");
			System.err.println("\tthis class = " + this.getClass().getName());
			System.err.println("\ttable name = " + this.tableName);
			System.err.println("\tobject = " + object);

			e.printStackTrace();

			return false;
		}
	}

	public void saveObjectAsync(@NonNull V object) {
		this.executor.submit(() -> {
			try {
				// The broad catch also reports the IllegalArgumentException for unusable objects;
				// the boolean result is dropped, so SQL failures show only through saveObject's
				// own output.
				saveObject(object);
			} catch (Exception e) {
				System.err.println("Failed to save object async");
				System.err.println("\tthis class = " + this.getClass().getName());
				System.err.println("\ttable name = " + this.tableName);
				System.err.println("\tobject = " + object);

				e.printStackTrace();
			}
		});
	}

	/**
	 * Tries to execute query manually
	 */
	public void update(String query) {
		printSyncWarning();

		try (PreparedStatement statement = this.connection.getConnection().prepareStatement(query)) {
			statement.executeUpdate();

			// Reached only when executeUpdate doesn't throw; the affected-row count is ignored.
			this.timings.updateExecuted.count();
		} catch (SQLException e) {
			System.err.println("Failed to update");
			System.err.println("\tthis class = " + this.getClass().getName());
			System.err.println("\ttable name = " + this.tableName);
			System.err.println("\tquery = " + query);

			e.printStackTrace();
		}
	}

	private void printSyncWarning() {
		if (BUKKIT) {
			BukkitSyncChecker.printSyncWarning(this);
		}
	}

	public WrappedConnection getConnection() {
		return this.connection;
	}

	public Class<? extends V> getDataClass() {
		return this.dataClass;
	}

	public String getTableName() {
		return this.tableName;
	}

	public TableTimings getTimings() {
		return this.timings;
	}

}
