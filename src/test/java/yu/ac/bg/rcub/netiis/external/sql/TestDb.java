/*
 * Loads the connection settings from Sql.properties, found on the classpath beside SqlUtil, and
 * opens one connection and one statement for the whole reset. Both are closed even when a
 * statement fails. A failure stops the remaining statements and reaches the caller.
 */
package yu.ac.bg.rcub.netiis.external.sql;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

/**
 * Empties the test database that the tests' Sql.properties names and puts in the given rows.
 */
public final class TestDb {

	/**
	 * Every table a test seeds must be listed here, or its rows will outlive the test.
	 */
	private static final String[] TABLES = {"node", "property", "operator", "usergroupmember", "address", "device", "alarm"};

	public static void reset(String... statements) throws Exception {
		Properties properties = new Properties();
		try (InputStream is = SqlUtil.class.getResourceAsStream("Sql.properties")) {
			properties.load(is);
		}
		try (Connection connection = DriverManager.getConnection(properties.getProperty("database.server"),
				properties.getProperty("database.username"), properties.getProperty("database.password"));
				Statement statement = connection.createStatement()) {
			for (String table : TABLES) {
				// Runs without a WHERE clause, so every row goes.
				statement.execute("DELETE FROM " + table);
			}
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}
}
