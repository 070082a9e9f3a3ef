package net.galnenia.thunwind.meta;

import java.util.Arrays;

import net.galnenia.thunwind.dialect.Dialect;

/**
 * Stand-in for the maker's ForeignKeyConstraint: columns that reference another table's columns.
 */
public class ForeignKeyConstraint extends Constraint {
	private final String referenceTable;
	private final String[] referenceColumns;

	public ForeignKeyConstraint(String name, String[] columns, String referenceTable, String[] referenceColumns) {
		super(name, columns);
		this.referenceTable = referenceTable;
		this.referenceColumns = referenceColumns;
	}

	@Override
	protected String body(Dialect dialect) {
		return "foreign key" + quote(getColumns(), dialect) + " references " + referenceTable + quote(Arrays.asList(referenceColumns), dialect);
	}
}
