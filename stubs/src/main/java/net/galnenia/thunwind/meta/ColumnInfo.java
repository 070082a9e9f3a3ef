package net.galnenia.thunwind.meta;

import net.galnenia.thunwind.dialect.Dialect;

/**
 * Stand-in for the maker's ColumnInfo: a column with its SQL type, or a Java class that the
 * dialect gives a type for, and its default.
 */
public class ColumnInfo {
	private final String columnName;
	private String sqlType;
	private Class<?> columnClass;
	private String defaultValue;

	public ColumnInfo(String columnName, String sqlType) {
		this.columnName = columnName;
		this.sqlType = sqlType;
	}

	public ColumnInfo(String columnName, Class<?> columnClass) {
		this.columnName = columnName;
		this.columnClass = columnClass;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getSqlType() {
		return sqlType;
	}

	public Class<?> getColumnClass() {
		return columnClass;
	}

	public void setColumnClass(Class<?> columnClass) {
		this.columnClass = columnClass;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public ColumnInfo setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}

	String definition(Dialect dialect, boolean notNull) {
		String type = sqlType != null ? sqlType : dialect.getType(columnClass, 0);
		// sysdate() is written as current_timestamp, which all five databases take for a timestamp
		String value = "sysdate()".equalsIgnoreCase(defaultValue) ? "current_timestamp" : defaultValue;
		return dialect.quote(columnName) + " " + type + (value != null ? " default " + value : "") + (notNull ? " not null" : "");
	}
}
