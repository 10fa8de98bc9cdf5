package com.welbenex.ecs.exec;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SQL connections and open cursors of a context.
 */
public class SqlContext {
	private final Map<String, Connection> connections = new HashMap<>();
	private final Cursors cursors = new Cursors();

	void setConnection(String name, Connection connection) {
		// One connection per name; setting a name again replaces the earlier connection.
		connections.put(name, connection);
	}

	public Cursors getCursors() {
		return cursors;
	}

	/** The cursors (result sets) a program has open. */
	public static class Cursors {
		private final List<ResultSet> open = new ArrayList<>();

		public void closeAll() {
			for (ResultSet rs : open) {
				try {
					rs.close();
				} catch (SQLException e) {
					// already unusable; nothing more to release
				}
			}
			// Cleared even when a close failed, so a later closeAll never touches those result
			// sets again.
			open.clear();
		}
	}
}
