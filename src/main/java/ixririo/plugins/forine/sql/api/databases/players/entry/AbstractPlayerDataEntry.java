/*
 * Base for player entries that persist a UUID primary key and a name column, leaving the remaining
 * columns to subclasses through loadPlayerData and createPlayerData. Loading reads the two shared
 * columns before the hook runs; creating a fresh entry sets only the UUID, so name stays null
 * until setName is called.
 */
package ixririo.plugins.forine.sql.api.databases.players.entry;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import ixririo.commons.sql.annotations.DataField;
import ixririo.plugins.forine.sql.api.databases.entry.AbstractDataEntry;

public abstract class AbstractPlayerDataEntry extends AbstractDataEntry<UUID> implements PlayerDataEntry {

    @DataField(sqlType = "CHAR(37) PRIMARY KEY")
    protected UUID uuid;
    @DataField(sqlType = "VARCHAR(40)")
    protected String name;

    @Override
    protected final void loadData(ResultSet set) throws SQLException {
        // UUID.fromString throws on a missing or malformed value, so such a row fails to load
        // before the subclass hook runs.
        this.uuid = UUID.fromString(set.getString("uuid"));
        this.name = set.getString("name");

        loadPlayerData(set);
    }

    protected abstract void loadPlayerData(ResultSet set) throws SQLException;

    @Override
    protected final void createData(UUID key) {
        this.uuid = key;

        createPlayerData(key);
    }

    protected abstract void createPlayerData(UUID key);

    @Override
    public final void setName(String name) {
        this.name = name;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final UUID getUuid() {
        return this.uuid;
    }

}
