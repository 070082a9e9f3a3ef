package net.galnenia.thunwind.dialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import net.galnenia.thunwind.PersistenceManager;

/**
 * Stand-in for the maker's OracleDialect: Oracle pages with rownum and keeps session variables in
 * a global temporary table.
 */
public class OracleDialect extends Dialect {

	OracleDialect(String[] database) {
		super(database);
	}

	@Override
	public String limit(String sql, int count) {
		return "select t_.*,rownum ROW_ from (" + sql + ") t_ where rownum<=" + count;
	}

	/**
	 * Creates the session-private TEMPTABLE_VARIABLE(VNAME, VVALUE) of the schema when it is
	 * missing. The first argument is not used by this stand-in.
	 */
	public void createIdentityTempTable(Object unused, String schema, PersistenceManager manager) throws Exception {
		Connection connection = manager.getConnection();
		try (PreparedStatement statement = connection.prepareStatement("select count(*) from all_tables where owner=? and table_name=?")) {
			statement.setString(1, schema.toUpperCase());
			statement.setString(2, "TEMPTABLE_VARIABLE");
			try (ResultSet rs = statement.executeQuery()) {
				rs.next();
				if (rs.getInt(1) > 0) {
					return;
				}
			}
		}
		try (Statement statement = connection.createStatement()) {
			statement.execute("create global temporary table " + schema + ".TEMPTABLE_VARIABLE(VNAME varchar2(100),VVALUE varchar2(100)) on commit preserve rows");
		}
	}
}
