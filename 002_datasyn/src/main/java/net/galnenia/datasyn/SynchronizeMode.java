package net.galnenia.datasyn;

/**
 * Declares the three constants column, table and redolog.
 */
public enum SynchronizeMode{
	column,
	table,
	redolog
}
