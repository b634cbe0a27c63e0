package ixririo.plugins.forine.sql.api.databases.entry;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Interface for all classes, that store data from SimpleDatabase.
 *
 * @see ixririo.plugins.forine.sql.api.databases.SimpleDatabase
 */
public interface DataEntry<K> {

	/**
	 * Initializes object with sql data.
	 */
	void load(ResultSet set) throws SQLException;

	/**
	 * Called when objected is not found in database for specific key.
	 * Allows you to set default values of object.
	 */
	void create(K key);

	/**
	 * Is object usable (has been loaded/created, not default constructor).
	 */
	boolean usable();

}
