/*
 * Stores MySQL connection settings and a JDBC Connection, and opens a new connection whenever the
 * current one is missing or closed. execute and executeQuery each run one SQL string on a new
 * Statement taken from getConnection and close that Statement afterwards.
 */
package ixririo.commons.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Consumer;

public class WrappedConnection {

	private Connection connection;

	private String host, user, password, database;

	public WrappedConnection(Connection connection, String host, String user, String password, String database) {
		// The given connection is used until it is found closed; after that the stored settings
		// are used to reconnect.
		this(host, user, password, database);
		this.connection = connection;
	}

	public WrappedConnection(String host, String user, String password, String database) {
		this.host = host;
		this.user = user;
		this.password = password;
		this.database = database;
	}

	public Connection getConnection() throws SQLException {
		if (this.connection == null || this.connection.isClosed()) {
			connect();
		}

		return this.connection;
	}

	public void connect() throws SQLException {
		// host is placed before '/' unchanged, so it may carry a port such as localhost:3306.
		this.connection = DriverManager.getConnection("JDBC:mysql://" + this.host + "/" + this.database + "?characterEncoding=UTF-8", this.user, this.password);
	}

	public void execute(String sql) throws SQLException {
		try (Statement statement = getConnection().createStatement()) {
			statement.executeUpdate(sql);
		}
	}

	public void executeQuery(String sql, Consumer<ResultSet> consumer) throws SQLException {
		try (Statement statement = getConnection().createStatement()) {
			// Closing the Statement also closes its ResultSet, so the consumer must finish reading
			// before it returns.
			consumer.accept(statement.executeQuery(sql));
		}
	}

}
