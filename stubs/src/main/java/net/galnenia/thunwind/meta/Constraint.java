package net.galnenia.thunwind.meta;

import java.util.Arrays;
import java.util.List;

import net.galnenia.thunwind.dialect.Dialect;

/**
 * Stand-in for the maker's Constraint: a named constraint over columns.
 */
public abstract class Constraint {
	private final String name;
	private final List<String> columns;

	protected Constraint(String name, String[] columns) {
		this.name = name;
		this.columns = Arrays.asList(columns);
	}

	public List<String> getColumns() {
		return columns;
	}

	String definition(Dialect dialect) {
		return "constraint " + name + " " + body(dialect);
	}

	protected abstract String body(Dialect dialect);

	static String quote(List<String> columns, Dialect dialect) {
		StringBuilder buffer = new StringBuilder("(");
		for (String column : columns) {
			buffer.append(buffer.length() > 1 ? "," : "").append(dialect.quote(column));
		}
		return buffer.append(")").toString();
	}
}
