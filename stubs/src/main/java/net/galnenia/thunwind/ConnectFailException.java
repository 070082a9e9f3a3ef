package net.galnenia.thunwind;

import java.sql.SQLException;

/**
 * Stand-in for the maker's ConnectFailException: a data source that cannot be reached or is not
 * configured.
 */
public class ConnectFailException extends PersistenceSQLException {
	private static final long serialVersionUID = 1L;

	public ConnectFailException(String message) {
		super(message);
	}

	public ConnectFailException(String message, SQLException cause) {
		super(message, cause);
	}
}
