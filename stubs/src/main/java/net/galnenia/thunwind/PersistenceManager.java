package net.galnenia.thunwind;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import net.galnenia.thunwind.connection.DefaultPersistenceManagerFactory;
import net.galnenia.thunwind.dialect.Dialect;

/**
 * Stand-in for the maker's PersistenceManager: one data source (url, user, password), with a
 * connection of its own for each thread.
 */
public class PersistenceManager {
	private static DefaultPersistenceManagerFactory factory;
	private final ThreadLocal<Connection> connections = new ThreadLocal<>();
	private String url;
	private String user;
	private String password;

	public static void setFactory(DefaultPersistenceManagerFactory factory) {
		PersistenceManager.factory = factory;
	}

	/**
	 * ConnectFailException when no data source has that name.
	 */
	public static PersistenceManager getManager(String name) throws ConnectFailException {
		PersistenceManager manager = factory == null ? null : factory.getManager(name);
		if (manager == null) {
			throw new ConnectFailException("no data source named " + name);
		}
		return manager;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Dialect getDialect() {
		return Dialect.getDialect(url);
	}

	/**
	 * This thread's connection, opened when it has none.
	 */
	public Connection getConnection() throws ConnectFailException {
		try {
			Connection connection = connections.get();
			if (connection == null || connection.isClosed()) {
				connection = DriverManager.getConnection(url, user, password);
				connections.set(connection);
			}
			return connection;
		} catch (SQLException ex) {
			throw new ConnectFailException("can not connect to " + url, ex);
		}
	}
}
