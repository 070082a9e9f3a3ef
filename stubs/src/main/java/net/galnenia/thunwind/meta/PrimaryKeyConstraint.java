package net.galnenia.thunwind.meta;

import net.galnenia.thunwind.dialect.Dialect;

/**
 * Stand-in for the maker's PrimaryKeyConstraint.
 */
public class PrimaryKeyConstraint extends Constraint {

	public PrimaryKeyConstraint(String name, String[] columns) {
		super(name, columns);
	}

	@Override
	protected String body(Dialect dialect) {
		return "primary key" + quote(getColumns(), dialect);
	}
}
