/*
 * Wraps JDBC access to an embedded H2 file database, giving each thread its own connection that is
 * opened on first use and kept in a ThreadLocal until close. execUpdate and query both go through
 * prepare, which binds the parameters in order, and both close their statement when done. close
 * only affects the calling thread's connection, so every thread that used the store must close its
 * own.
 */
package components.agent.handler;

import components.agent.interfaces.IStore;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** H2 file db <db>/agent, a connection per thread; each open runs schema.sql (CREATE ... IF NOT EXISTS). */
public class H2Store implements IStore {
	private final String url;
	private final ThreadLocal<Connection> connection = new ThreadLocal<>();

	public H2Store(String dbPath) {
		// DB_CLOSE_DELAY=-1 keeps the database open while the JVM runs, even after its last
		// connection has closed.
		url = "jdbc:h2:file:" + dbPath + "/agent;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
	}

	private Connection connection() throws Exception {
		if (connection.get() == null)
			connection.set(DriverManager.getConnection(url, "sa", ""));
		return connection.get();
	}

	public void execStatement(String sql) throws Exception {
		try (Statement s = connection().createStatement()) {
			s.execute(sql);
		}
	}

	private PreparedStatement prepare(String sql, Object... params) throws Exception {
		PreparedStatement s = connection().prepareStatement(sql);
		// JDBC parameter indexes start at 1, so params[0] fills the first ? placeholder.
		for (int i = 0; i < params.length; i++)
			s.setObject(i + 1, params[i]);
		return s;
	}

	public int execUpdate(String sql, Object... params) throws Exception {
		try (PreparedStatement s = prepare(sql, params)) {
			return s.executeUpdate();
		}
	}

	/** CLOB values come as String. */
	public List<Object[]> query(String sql, Object... params) throws Exception {
		List<Object[]> rows = new ArrayList<>();
		try (PreparedStatement s = prepare(sql, params); ResultSet r = s.executeQuery()) {
			int n = r.getMetaData().getColumnCount();
			while (r.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					row[i] = r.getObject(i + 1);
					// Reading the whole CLOB into a String lets callers such as StoreHandler.read
					// cast the column straight to String.
					if (row[i] instanceof Clob)
						row[i] = ((Clob) row[i]).getSubString(1, (int) ((Clob) row[i]).length());
				}
				rows.add(row);
			}
		}
		return rows;
	}

	public void close() {
		Connection c = connection.get();
		// Removing the connection before closing it means the next call opens a fresh connection,
		// even if closing fails.
		connection.remove();
		try {
			if (c != null)
				c.close();
		} catch (Exception e) {
			// already closed
		}
	}
}
