package net.galnenia.thunwind.meta;

import java.util.Arrays;
import java.util.List;

import net.galnenia.thunwind.dialect.Dialect;

/**
 * Stand-in for the maker's IndexInfo: a named index over columns.
 */
public class IndexInfo {
	private final String name;
	private final List<String> columns;

	public IndexInfo(String name, String[] columns) {
		this(name, Arrays.asList(columns));
	}

	public IndexInfo(String name, List<String> columns) {
		this.name = name;
		this.columns = columns;
	}

	String getName() {
		return name;
	}

	String definition(String table, Dialect dialect) {
		return "create index " + name + " on " + table + Constraint.quote(columns, dialect);
	}
}
