package ixririo.plugins.forine.example;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import ixririo.commons.sql.SQLBoilerplate;
import ixririo.commons.sql.annotations.DataField;
import ixririo.commons.sql.annotations.DataTable;
import ixririo.plugins.forine.sql.api.databases.players.PlayerDatabase;
import ixririo.plugins.forine.sql.api.databases.players.entry.AbstractPlayerDataEntry;

/**
 * A player's visits, in the table example_visits.
 */
@DataTable(name = "example_visits")
public class VisitEntry extends AbstractPlayerDataEntry {

	@DataField
	private int visits;
	@DataField
	private long lastVisit;

	@Override
	protected void loadPlayerData(ResultSet set) throws SQLException {
		SQLBoilerplate.parse(VisitEntry.class).deserializePrimitivesAndStrings(this, set);
	}

	@Override
	protected void createPlayerData(UUID key) {
		this.visits = 0;
	}

	/**
	 * Counts a visit, saves the entry and prints it; called off the host's main or event thread.
	 */
	public void visit(PlayerDatabase<VisitEntry> database) {
		this.visits++;
		this.lastVisit = System.currentTimeMillis();

		database.savePlayer(this);

		System.out.println("[ForineSQLExample] " + getName() + " (" + getUuid() + "): visit " + visits);
	}

}
