package net.galnenia.thunwind.meta;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.galnenia.thunwind.dialect.Dialect;

/**
 * Stand-in for the maker's TableInfo: a table's description, and the DDL that makes a database
 * table match it.
 */
public class TableInfo {
	private String tableName;
	private final List<ColumnInfo> columns = new ArrayList<>();
	private final List<Constraint> constraints = new ArrayList<>();
	private final List<IndexInfo> indexs = new ArrayList<>();

	/**
	 * The flag is taken as the maker's class takes it; this stand-in does not use it.
	 */
	public TableInfo(String tableName, boolean flag) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void addColumn(ColumnInfo column) {
		columns.add(column);
	}

	public void addConstraint(Constraint constraint) {
		constraints.add(constraint);
	}

	public void addIndex(IndexInfo index) {
		indexs.add(index);
	}

	public List<ColumnInfo> getColumns() {
		return columns;
	}

	public List<Constraint> getConstraints() {
		return constraints;
	}

	public List<IndexInfo> getIndexs() {
		return indexs;
	}

	public PrimaryKeyConstraint getPrimaryKey() {
		for (Constraint constraint : constraints) {
			if (constraint instanceof PrimaryKeyConstraint) {
				return (PrimaryKeyConstraint) constraint;
			}
		}
		return null;
	}

	/**
	 * The column of that name, case ignored; null when there is none.
	 */
	public ColumnInfo getColumn(String name) {
		for (ColumnInfo column : columns) {
			if (column.getColumnName().equalsIgnoreCase(name)) {
				return column;
			}
		}
		return null;
	}

	/**
	 * Creates the table when it is missing, with its columns, constraints and indexes; else adds
	 * the columns and indexes it lacks.
	 */
	public void synchronize(Connection connection, Dialect dialect) throws SQLException {
		Set<String> existing = existingColumns(connection, dialect);
		PrimaryKeyConstraint primaryKey = getPrimaryKey();
		try (Statement statement = connection.createStatement()) {
			if (existing == null) {
				StringBuilder sql = new StringBuilder("create table ").append(tableName).append("(");
				for (ColumnInfo column : columns) {
					boolean key = primaryKey != null && primaryKey.getColumns().contains(column.getColumnName());
					sql.append(column.definition(dialect, key)).append(",");
				}
				for (Constraint constraint : constraints) {
					sql.append(constraint.definition(dialect)).append(",");
				}
				sql.setCharAt(sql.length() - 1, ')');
				statement.execute(sql.toString());
				for (IndexInfo index : indexs) {
					statement.execute(index.definition(tableName, dialect));
				}
			} else {
				for (ColumnInfo column : columns) {
					if (!existing.contains(column.getColumnName().toUpperCase())) {
						// SQL Server stores the default in the rows already there only "with values"
						String values = "SQLServer".equals(dialect.getName()) && column.getDefaultValue() != null ? " with values" : "";
						statement.execute("alter table " + tableName + " add " + column.definition(dialect, false) + values);
					}
				}
				Set<String> indexNames = existingIndexes(connection, dialect);
				for (IndexInfo index : indexs) {
					if (!indexNames.contains(index.getName().toUpperCase())) {
						statement.execute(index.definition(tableName, dialect));
					}
				}
			}
		}
	}

	/**
	 * The upper-case names of the table's columns, null when the table is missing.
	 */
	private Set<String> existingColumns(Connection connection, Dialect dialect) throws SQLException {
		Set<String> names = new HashSet<>();
		String[] place = place(connection, dialect);
		try (ResultSet rs = connection.getMetaData().getColumns(place[0], place[1], place[2], "%")) {
			while (rs.next()) {
				names.add(rs.getString("COLUMN_NAME").toUpperCase());
			}
		}
		return names.isEmpty() ? null : names;
	}

	private Set<String> existingIndexes(Connection connection, Dialect dialect) throws SQLException {
		Set<String> names = new HashSet<>();
		String[] place = place(connection, dialect);
		try (ResultSet rs = connection.getMetaData().getIndexInfo(place[0], place[1], place[2], false, false)) {
			while (rs.next()) {
				if (rs.getString("INDEX_NAME") != null) {
					names.add(rs.getString("INDEX_NAME").toUpperCase());
				}
			}
		}
		return names;
	}

	/**
	 * The catalog, schema and name of the table for the JDBC metadata, unquoted names folded as
	 * the database keeps them.
	 */
	private String[] place(Connection connection, Dialect dialect) throws SQLException {
		DatabaseMetaData meta = connection.getMetaData();
		String tableName = meta.storesUpperCaseIdentifiers() ? this.tableName.toUpperCase() : meta.storesLowerCaseIdentifiers() ? this.tableName.toLowerCase() : this.tableName;
		int dot = tableName.lastIndexOf('.');
		if (dot < 0) {
			return new String[] { connection.getCatalog(), connection.getSchema(), tableName };
		}
		String qualifier = tableName.substring(0, dot);
		// MySQL names its databases as catalogs, the others as schemas.
		if ("Mysql".equals(dialect.getName())) {
			return new String[] { qualifier, null, tableName.substring(dot + 1) };
		}
		return new String[] { connection.getCatalog(), qualifier, tableName.substring(dot + 1) };
	}
}
