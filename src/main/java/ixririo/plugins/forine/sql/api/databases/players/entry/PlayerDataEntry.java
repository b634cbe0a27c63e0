/*
 * Contract for player entries: a DataEntry keyed by UUID that also carries a settable player name.
 */
package ixririo.plugins.forine.sql.api.databases.players.entry;

import java.util.UUID;

import ixririo.plugins.forine.sql.api.databases.entry.DataEntry;

public interface PlayerDataEntry extends DataEntry<UUID> {

    UUID getUuid();

    void setName(String name);
    String getName();

}
