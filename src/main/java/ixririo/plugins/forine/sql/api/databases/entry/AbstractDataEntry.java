package ixririo.plugins.forine.sql.api.databases.entry;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Simple implementation of DataEntry that checks usable state,
 * and calls corresponding methods to initialize fields.
 *
 * @see DataEntry
 */
public abstract class AbstractDataEntry<K> implements DataEntry<K> {

	protected boolean usable;

	/**
	 * Load and create are final and together succeed at most once per instance. The usable flag is
	 * set only after the subclass method returns, so an exception leaves the entry unusable.
	 */
	@Override
	public final void load(ResultSet set) throws SQLException {
		if (this.usable()) {
			throw new IllegalStateException("Object is already usable");
		}

		this.loadData(set);

		this.usable = true;
	}

	/**
	 * Method required to be override instead of {@link #load(ResultSet)}.
	 */
	protected abstract void loadData(ResultSet set) throws SQLException;

	@Override
	public final void create(K key) {
		if (this.usable()) {
			throw new IllegalStateException("Object is already usable");
		}

		this.createData(key);

		this.usable = true;
	}

	/**
	 * Method required to be override instead of {@link #create(Object)}.
	 */
	protected abstract void createData(K key);

	@Override
	public final boolean usable() {
		return this.usable;
	}

}
