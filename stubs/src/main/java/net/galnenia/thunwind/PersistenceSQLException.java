package net.galnenia.thunwind;

import java.sql.SQLException;

/**
 * Stand-in for the maker's PersistenceSQLException: a database failure with the database's own
 * error code.
 */
public class PersistenceSQLException extends SQLException {
	private static final long serialVersionUID = 1L;

	public PersistenceSQLException(String message) {
		super(message);
	}

	public PersistenceSQLException(String message, SQLException cause) {
		super(message + ": " + cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), cause);
	}
}
