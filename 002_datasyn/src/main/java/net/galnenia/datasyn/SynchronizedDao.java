package net.galnenia.datasyn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.galnenia.thunwind.PersistenceSQLException;
import net.galnenia.thunwind.dao.DaoProxy;
import net.galnenia.thunwind.dao.GeneralDao;
import net.galnenia.thunwind.dialect.OracleDialect;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.ForeignKeyConstraint;
import net.galnenia.thunwind.meta.IndexInfo;
import net.galnenia.thunwind.meta.PrimaryKeyConstraint;
import net.galnenia.thunwind.meta.TableInfo;

/**
 * Subclassed by a proxy from DaoProxy, so the class stays abstract and gets its instances only
 * from createDao.
 */
public abstract class SynchronizedDao extends GeneralDao {

	/**
	 * Each call asks the proxy for a new DAO over the named data source; SynchronizedService keeps
	 * the one it gets.
	 */
	public static SynchronizedDao createDao(String name) throws Exception {
		return DaoProxy.getProxy(null).createDao(SynchronizedDao.class, name);
	}

	/**
	 * Whether the trigger exists; a null schema means the current one.
	 */
	public boolean isTriggerExists(String schema, String name) throws Exception {
		String sql;
		// Each branch counts the trigger by name in that database's own catalog, so the result is
		// true for one or more matches.
		switch (getSession().getDialect().getName()) {
		case "Oracle":
		case "Dameng":
			// Unquoted names are stored upper-case here, so both arguments are upper-cased, and a
			// null schema falls back to the connected user as owner.
			sql = "select count(*) as c from all_triggers where owner=coalesce(upper(?),user) and trigger_name=upper(?)";
			break;
		case "SQLServer":
			// Only the name is checked, in the current database; the schema argument is not used.
			return ((Number) query("select count(*) as c from sys.triggers where name=?", name).get(0).get("c")).intValue() > 0;
		case "KingBaseES":
			// Names are compared lower-case, and a null schema means current_schema().
			sql = "select count(*) as c from information_schema.triggers where trigger_schema=coalesce(lower(?),current_schema()) and trigger_name=lower(?)";
			break;
		default:
			// In the default form database() stands in for a null schema.
			sql = "select count(*) as c from information_schema.triggers where trigger_schema=coalesce(?,database()) and trigger_name=?";
		}
		// count(*) always yields one row, so get(0) exists; the label c is found in any case
		// because query keys rows case-insensitively.
		return ((Number) query(sql, schema, name).get(0).get("c")).intValue() > 0;
	}

	public void executeNativeSql(String sql) throws Exception {
		// A plain Statement, so nothing is bound and the text reaches the driver as written.
		try (Statement statement = getConnection().createStatement()) {
			statement.execute(sql);
		} catch (SQLException ex) {
			throw new PersistenceSQLException(sql, ex);
		}
	}

	/**
	 * Creates the schema's TEMPTABLE_VARIABLE(VNAME, VVALUE) when it is missing.
	 */
	public void initSynVariable(String schema) throws Exception {
		switch (getSession().getDialect().getName()) {
		case "Oracle":
			((OracleDialect) getSession().getDialect()).createIdentityTempTable(null, schema, getManager());
			break;
		case "KingBaseES":
			// Here the variable table is a per-session temporary one, made with the session rather
			// than as a lasting table.
			initSessionVariable(schema);
			break;
		default:
			// Elsewhere a lasting table with the two varchar columns is created or brought up to
			// date.
			TableInfo tableInfo = new TableInfo(getSynVariableTable(schema), false);
			tableInfo.addColumn(new ColumnInfo("VNAME", String.class));
			tableInfo.addColumn(new ColumnInfo("VVALUE", String.class));
			synchronize(tableInfo);
		}
	}

	public void clearSynVariable(String schema) throws Exception {
		// Removes every row, so on a shared table the tags of all sessions go.
		update("delete from " + getSynVariableTable(schema));
	}

	/**
	 * Readies this session's variable table of the schema and returns its name. MySQL and
	 * KingbaseES keep a temporary one per session, which the session's own triggers read: InnoDB
	 * would lock the tags of other sessions, and KingbaseES triggers read schema_TEMPTABLE_VARIABLE,
	 * which other sessions lack.
	 */
	public String initSessionVariable(String schema) throws Exception {
		String name = getSession().getDialect().getName();
		// "if not exists" lets write call this before every tagged write; other databases get only
		// the name.
		if ("Mysql".equals(name) || "KingBaseES".equals(name)) {
			update("create temporary table if not exists " + getSynVariableTable(schema) + "(VNAME varchar(100),VVALUE varchar(100))");
		}
		return getSynVariableTable(schema);
	}

	private String getSynVariableTable(String schema) throws Exception {
		// With schema "SYN" this gives "SYN_TEMPTABLE_VARIABLE" on KingbaseES and
		// "SYN.TEMPTABLE_VARIABLE" elsewhere.
		return schema + ("KingBaseES".equals(getSession().getDialect().getName()) ? "_" : ".") + "TEMPTABLE_VARIABLE";
	}

	public void synchronize(TableInfo tableInfo) throws Exception {
		tableInfo.synchronize(getConnection(), getSession().getDialect());
	}

	public List<String> getAllTables() throws Exception {
		Connection connection = getConnection();
		List<String> tables = new ArrayList<>();
		// Only base tables of the connection's current catalog and schema; views are left out.
		try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), connection.getSchema(), "%", new String[] { "TABLE" })) {
			while (rs.next()) {
				tables.add(rs.getString("TABLE_NAME"));
			}
		}
		return tables;
	}

	/**
	 * The table's description from the JDBC metadata: columns with type, size, default and Java
	 * class; primary key; foreign keys; indexes. On MySQL a column's type is its full COLUMN_TYPE,
	 * as the driver's leaves out enum and set values and fractional seconds.
	 */
	public TableInfo getTableInfo(String table) throws Exception {
		Connection connection = getConnection();
		DatabaseMetaData meta = connection.getMetaData();
		String catalog = connection.getCatalog();
		String schema = connection.getSchema();
		String tableName = unquotedName(table);
		Map<String, String> classes = new HashMap<>();
		// "where 1=0" returns no rows but still gives each column's Java class; the table is used
		// as given, while the metadata calls take its unquoted name.
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("select * from " + table + " where 1=0")) {
			ResultSetMetaData resultMeta = rs.getMetaData();
			for (int i = 1; i <= resultMeta.getColumnCount(); i++) {
				classes.put(resultMeta.getColumnName(i), resultMeta.getColumnClassName(i));
			}
		}
		String database = getSession().getDialect().getName();
		Map<String, String> columnTypes = new HashMap<>();
		if ("Mysql".equals(database)) {
			// MySQL reports its database as the catalog, so the catalog is matched against
			// table_schema.
			for (Map<String, Object> row : query("select COLUMN_NAME as n,COLUMN_TYPE as t from information_schema.columns where table_schema=? and table_name=?", catalog, tableName)) {
				columnTypes.put((String) row.get("n"), (String) row.get("t"));
			}
		}
		TableInfo tableInfo = new TableInfo(table, false);
		try (ResultSet rs = meta.getColumns(catalog, schema, tableName, "%")) {
			while (rs.next()) {
				String name = rs.getString("COLUMN_NAME");
				String type = columnTypes.containsKey(name) ? columnTypes.get(name)
						: sqlType(database, rs.getString("TYPE_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"));
				String defaultValue = rs.getString("COLUMN_DEF");
				// A default reported as the text NULL counts as no default.
				ColumnInfo column = new ColumnInfo(name, type).setDefaultValue("NULL".equalsIgnoreCase(defaultValue) ? null : defaultValue);
				column.setColumnClass(Class.forName(classes.get(name)));
				tableInfo.addColumn(column);
			}
		}
		// Ordered by KEY_SEQ so the key columns come in the key's order, whatever order the driver
		// returns them in.
		Map<Integer, String> keys = new TreeMap<>();
		String keyName = null;
		try (ResultSet rs = meta.getPrimaryKeys(catalog, schema, tableName)) {
			while (rs.next()) {
				keys.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
				keyName = rs.getString("PK_NAME");
			}
		}
		if (!keys.isEmpty()) {
			// MySQL names every primary key PRIMARY, so that name or a missing one becomes PK_
			// plus the table, e.g. PK_orders.
			tableInfo.addConstraint(new PrimaryKeyConstraint(keyName == null || "PRIMARY".equals(keyName) ? "PK_" + table : keyName, keys.values().toArray(new String[0])));
		}
		// Rows are grouped by FK_NAME in the driver's order, which JDBC gives by KEY_SEQ, so from
		// and to pair up by position.
		Map<String, List<String[]>> foreignKeys = new LinkedHashMap<>();
		try (ResultSet rs = meta.getImportedKeys(catalog, schema, tableName)) {
			while (rs.next()) {
				foreignKeys.computeIfAbsent(rs.getString("FK_NAME"), k -> new ArrayList<>())
						.add(new String[] { rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME") });
			}
		}
		for (Map.Entry<String, List<String[]>> entry : foreignKeys.entrySet()) {
			List<String[]> columns = entry.getValue();
			String[] from = new String[columns.size()];
			String[] to = new String[columns.size()];
			for (int i = 0; i < from.length; i++) {
				from[i] = columns.get(i)[0];
				to[i] = columns.get(i)[2];
			}
			// The referenced table is taken from the first row; all rows of one key name the same
			// table.
			tableInfo.addConstraint(new ForeignKeyConstraint(entry.getKey(), from, columns.get(0)[1], to));
		}
		Map<String, List<String>> indexes = new LinkedHashMap<>();
		try (ResultSet rs = meta.getIndexInfo(catalog, schema, tableName, false, false)) {
			while (rs.next()) {
				String name = rs.getString("INDEX_NAME");
				// Statistics rows carry no index name; MySQL's PRIMARY and the index named like
				// the primary key are left out, as the key is added above as a constraint.
				if (name != null && !name.equalsIgnoreCase("PRIMARY") && !name.equalsIgnoreCase(keyName)) {
					indexes.computeIfAbsent(name, k -> new ArrayList<>()).add(rs.getString("COLUMN_NAME"));
				}
			}
		}
		for (Map.Entry<String, List<String>> entry : indexes.entrySet()) {
			tableInfo.addIndex(new IndexInfo(entry.getKey(), entry.getValue()));
		}
		return tableInfo;
	}

	/**
	 * The name as the database keeps an unquoted one, which the program's own columns are created
	 * under so that its unquoted SQL finds them.
	 */
	public String unquotedName(String name) throws Exception {
		DatabaseMetaData meta = getConnection().getMetaData();
		// On a database that stores upper case, "syn_id" becomes "SYN_ID"; on one that keeps mixed
		// case it stays as given.
		return meta.storesUpperCaseIdentifiers() ? name.toUpperCase() : meta.storesLowerCaseIdentifiers() ? name.toLowerCase() : name;
	}

	/**
	 * A column's SQL type from the driver's description: the size only where the driver gives
	 * one (Oracle gives none for a plain NUMBER) and the type takes one; when longer than any
	 * varchar, written (max) on SQL Server (its max types) and left out elsewhere (KingbaseES's
	 * text and bytea); without SQL Server's " identity", which the change and target tables do
	 * not take.
	 */
	static String sqlType(String database, String typeName, int dataType, int size, int digits) {
		// "int identity" becomes "int", and "numeric() identity" becomes "numeric".
		String type = typeName.replaceFirst("(\\(\\))? identity", "");
		// A size of zero or less means the driver gave none; these types report a size but take
		// none.
		if (size <= 0 || type.matches("(?i)uniqueidentifier|money|smallmoney")) {
			return type;
		}
		switch (dataType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.BINARY:
		case Types.VARBINARY:
			// VARCHAR of size 50 gives varchar(50); an nvarchar of size 2147483647 gives
			// nvarchar(max) on SQL Server and the bare type name elsewhere.
			return size <= 65535 ? type + "(" + size + ")" : "SQLServer".equals(database) ? type + "(max)" : type;
		case Types.DECIMAL:
		case Types.NUMERIC:
			// NUMERIC of size 10 with 2 digits gives numeric(10,2).
			return type + "(" + size + "," + digits + ")";
		default:
			return type;
		}
	}

	/**
	 * Rows as maps keyed by column label, case ignored.
	 */
	public List<Map<String, Object>> query(String sql, Object... params) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				// Keyed case-insensitively, so "c" finds a column the driver labels C.
				Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					// Timestamps are read with getTimestamp so that every driver gives a
					// java.sql.Timestamp rather than its own type.
					row.put(meta.getColumnLabel(i), meta.getColumnType(i) == Types.TIMESTAMP ? rs.getTimestamp(i) : read(rs.getObject(i)));
				}
				rows.add(row);
			}
		} catch (SQLException ex) {
			throw new PersistenceSQLException(sql, ex);
		}
		return rows;
	}

	public int update(String sql, Object... params) throws Exception {
		try (PreparedStatement statement = prepare(sql, params)) {
			return statement.executeUpdate();
		} catch (SQLException ex) {
			throw new PersistenceSQLException(sql, ex);
		}
	}

	private PreparedStatement prepare(String sql, Object... params) throws Exception {
		PreparedStatement statement = getConnection().prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// A Path is stored as its serialized bytes, which read knows again by the stream
			// header.
			if (params[i] instanceof Path) {
				// a Path is kept serialized, as read reads it back
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
					out.writeObject(params[i]);
				}
				statement.setBytes(i + 1, bytes.toByteArray());
			} else {
				statement.setObject(i + 1, params[i]);
			}
		}
		return statement;
	}

	/**
	 * A column value as the synchronizer takes it: a serialized Path as the Path; anything else
	 * as the driver gives it (timestamps are read as Timestamps before).
	 */
	private static Object read(Object value) throws Exception {
		// 0xAC 0xED opens every Java serialization stream; other byte values are returned
		// untouched.
		if (value instanceof byte[] && ((byte[]) value).length > 1 && ((byte[]) value)[0] == (byte) 0xAC && ((byte[]) value)[1] == (byte) 0xED) {
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[]) value))) {
				// The filter admits Path and rejects any other class, and such a rejection ends in
				// the InvalidClassException caught below.
				in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(Path.class.getName() + ";!*"));
				return in.readObject();
			} catch (InvalidClassException ex) {
				// another serialized class: left as bytes
			}
		}
		return value;
	}
}
