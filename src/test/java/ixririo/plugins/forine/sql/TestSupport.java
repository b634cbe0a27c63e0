/*
 * Shared helpers for the tests. They cover the bundled config read once into CONFIG, fresh
 * connections built from it, plain SQL statements and row queries, polling, and packing the
 * compiled plug-in into a server folder. It also holds the enum and data classes that the database
 * tests save and load.
 */
package ixririo.plugins.forine.sql;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.yaml.snakeyaml.Yaml;

import ixririo.commons.sql.SQLBoilerplate;
import ixririo.commons.sql.WrappedConnection;
import ixririo.commons.sql.annotations.DataField;
import ixririo.commons.sql.annotations.DataTable;
import ixririo.commons.sql.parsed.ParsedDataClass;
import ixririo.commons.sql.serializers.EnumIntMapSerializer;
import ixririo.commons.sql.serializers.EnumSerializer;
import ixririo.commons.sql.serializers.EnumSetSerializer;
import ixririo.plugins.forine.sql.api.databases.entry.AbstractDataEntry;
import ixririo.plugins.forine.sql.api.databases.players.entry.AbstractPlayerDataEntry;

/**
 * The bundled config.yml, which points at the local MariaDB, plain SQL on it, and the data classes of the
 * tests.
 */
public final class TestSupport {

	/**
	 * Read once when the class loads, and shared by every test in the JVM.
	 */
	public static final Map<String, String> CONFIG = config();

	private TestSupport() {
	}

	/**
	 * An IOException from reading or closing the stream is rethrown unchecked, so the static
	 * initializer can call this.
	 */
	private static Map<String, String> config() {
		try (InputStream in = TestSupport.class.getResourceAsStream("/config.yml")) {
			return new Yaml().load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static WrappedConnection connection() {
		// Each call opens a new WrappedConnection from the host, user, password and database keys.
		// sql and rows close it after use.
		return new WrappedConnection(CONFIG.get("host"), CONFIG.get("user"), CONFIG.get("password"), CONFIG.get("database"));
	}

	/**
	 * Statements run in the given order on one fresh connection, which is then closed.
	 */
	public static void sql(String... statements) throws SQLException {
		WrappedConnection connection = connection();
		for (String statement : statements) {
			connection.execute(statement);
		}
		connection.getConnection().close();
	}

	/**
	 * The rows of a query, each column as a string.
	 */
	public static List<List<String>> rows(String query) throws SQLException {
		List<List<String>> rows = new ArrayList<>();
		WrappedConnection connection = connection();
		connection.executeQuery(query, set -> {
			try {
				while (set.next()) {
					List<String> row = new ArrayList<>();
					// JDBC columns are 1-based, so the loop runs from 1 to the column count
					// inclusive. getString gives null for SQL NULL, and the row tests compare
					// against that.
					for (int i = 1; i <= set.getMetaData().getColumnCount(); i++) {
						row.add(set.getString(i));
					}
					rows.add(row);
				}
			} catch (SQLException e) {
				// The SQLException is rethrown unchecked from inside the query callback.
				throw new IllegalStateException(e);
			}
		});
		connection.getConnection().close();
		return rows;
	}

	/**
	 * Waits up to five seconds until the condition holds.
	 */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each sleep, and the limit is 50 tries of 100 ms, which
		// is five seconds. At the limit the loop just ends without throwing, so callers still
		// assert the condition afterwards.
		for (int i = 0; i < 50 && !condition.call(); i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * Packs the plug-in's compiled classes and resources into plugins/ForineSQL.jar of a server folder.
	 */
	public static void installPlugin(Path server) throws Exception {
		// This is the location that SQLBoilerplate was loaded from, which is the root of the
		// plug-in's compiled classes and resources.
		Path classes = Path.of(SQLBoilerplate.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path jar = Files.createDirectories(server.resolve("plugins")).resolve("ForineSQL.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
			 Stream<Path> files = Files.walk(classes)) {
			// The stream is adapted to an Iterable, so Files.copy can throw its checked
			// IOException straight out of the loop.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Entry names are relative to the class root and use '/', which jar entries need
				// on every OS.
				out.putNextEntry(new ZipEntry(classes.relativize(file).toString().replace('\\', '/')));
				Files.copy(file, out);
			}
		}
	}

	/**
	 * The declaration order gives FLY 0, SWIM 1 and DIG 2, and the ordinal-based serializer tests
	 * depend on these.
	 */
	public enum Perk {FLY, SWIM, DIG}

	/**
	 * A caller's player entry: an int, an EnumSet and an enum-to-int map.
	 */
	@DataTable(name = "test_heroes")
	public static class Hero extends AbstractPlayerDataEntry {
		@DataField
		public int level;
		@DataField(serializer = EnumSetSerializer.class)
		public Set<Perk> perks;
		@DataField(serializer = EnumIntMapSerializer.class)
		public Map<Perk, Integer> uses;

		@Override
		protected void loadPlayerData(ResultSet set) throws SQLException {
			// Primitives and strings are read first, then the serializer-backed set and map.
			ParsedDataClass parsed = SQLBoilerplate.parse(Hero.class);
			parsed.deserializePrimitivesAndStrings(this, set);
			parsed.deserializeComplexFields(this, set);
		}

		@Override
		protected void createPlayerData(UUID key) {
			// These are the defaults for a player with no row yet. The set and map start empty but
			// mutable, so tests can add to them.
			this.level = 1;
			this.perks = EnumSet.noneOf(Perk.class);
			this.uses = new EnumMap<>(Perk.class);
		}
	}

	/**
	 * An entry keyed by an int, read through the deprecated SQLBoilerplate forms.
	 */
	@DataTable(name = "test_items")
	public static class Item extends AbstractDataEntry<Integer> {
		/**
		 * The custom type makes id the primary key that insert-or-update matches on.
		 */
		@DataField(sqlType = "INT PRIMARY KEY")
		public int id;
		@DataField
		public String label;
		/**
		 * Saving through SimpleDatabase keeps the first stored value. The deprecated query leaves
		 * this column out entirely.
		 */
		@DataField(readOnly = true)
		public int created;
		/**
		 * Later saves keep the owner that was first inserted.
		 */
		@DataField(excludeFromUpdate = true)
		public String owner;
		/**
		 * The value is stored as the enum class name, a slash and the ordinal.
		 */
		@DataField(serializer = EnumSerializer.class)
		public Perk perk;

		@Override
		@SuppressWarnings("deprecation")
		protected void loadData(ResultSet set) throws SQLException {
			SQLBoilerplate.deserializePrimitivesAndStrings(this, set);
			SQLBoilerplate.deserializeComplexFields(this, set);
		}

		@Override
		protected void createData(Integer key) {
			// A new entry gets its key and the label "new", which the load tests check.
			this.id = key;
			this.label = "new";
		}
	}

}
