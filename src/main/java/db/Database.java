/*
 * Wraps one JDBC connection to a MySQL database, built from Config values; each request creates a
 * Database, runs queries, then calls shutdown. The read calls return the live ResultSet, so it
 * must be consumed before shutdown closes the connection.
 */
package db;

import config.Config;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class Database {

	private String db_url;
	private Connection conn = null;

	public Database() throws Exception {
		db_url = "jdbc:mysql://" + Config.db_info;
		try {
			String driverName = "com.mysql.jdbc.Driver";
			// Loading the driver class registers it with DriverManager before the connection is
			// opened.
			Class.forName(driverName);
			this.conn = DriverManager.getConnection(db_url, Config.db_username,
					Config.db_password);
		} catch (Exception e) {
			System.out.println("Failure:");
			System.out.println("    Url: " + db_url);
			System.out.println("    Username: " + Config.db_username);
			System.out.println("    Password: ****");
			System.out.println("    Error: " + e.getMessage());
			e.printStackTrace();
			// Connection failures are printed with the password masked and then rethrown to the
			// caller.
			throw e;
		}
	}

	public void shutdown() throws Exception {
		try {
			if (conn != null) {
				conn.close();
				// Clearing conn makes a second shutdown do nothing.
				conn = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ResultSet callRead(String str_sql) throws Exception {
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(str_sql);
		return rs;
	}

	// runs a query with its values bound to the ? placeholders
	public ResultSet callRead(String str_sql, String... params) throws Exception {
		PreparedStatement stmt = conn.prepareStatement(str_sql);
		for (int i = 0; i < params.length; i++)
			stmt.setString(i + 1, params[i]);
		return stmt.executeQuery();
	}

	public void callWrite(String str_sql) throws Exception {
		Statement statement = conn.createStatement();
		statement.executeUpdate(str_sql);
	}

	// runs an update with its values bound to the ? placeholders
	public void callWrite(String str_sql, String... params) throws Exception {
		PreparedStatement statement = conn.prepareStatement(str_sql);
		for (int i = 0; i < params.length; i++)
			statement.setString(i + 1, params[i]);
		statement.executeUpdate();
	}
}
