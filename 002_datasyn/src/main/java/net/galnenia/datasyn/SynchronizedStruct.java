/*
 * Holds the settings for one synchronization job: the source, target and optional backup names,
 * flags for which schema features to synchronize, interval and parallel-copy settings, a
 * table-name pattern, a default sync schema and the list of table entries. Callers fill it through
 * the setters or addTable. initTables then pushes the struct-level sync schema into entries that
 * lack one, so it is meant to run once synSchema and the tables are both set. The int and boolean
 * settings start at zero and false, except maxThread.
 */
package net.galnenia.datasyn;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One synchronizer's settings: a source, a target, an optional backup and the tables.
 */
public class SynchronizedStruct {
	private String source;
	private String target;
	private String backup;
	private boolean synForeignKey;
	private boolean synDefaultValue;
	private boolean synIndex;
	private boolean synSequence;
	private int interval;
	private boolean parallel;
	private int parallelRecordCount;
	/**
	 * Defaults to 5 when the configuration does not set it.
	 */
	private int maxThread = 5;
	private boolean all;
	private String pattern;
	private String synSchema;
	/**
	 * Stays null until setTables or addTable gives it a list; initTables treats null as having no
	 * tables.
	 */
	private List<SynchronizedInfo> tables;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getBackup() {
		return backup;
	}

	public void setBackup(String backup) {
		this.backup = backup;
	}

	public boolean isSynForeignKey() {
		return synForeignKey;
	}

	public void setSynForeignKey(boolean synForeignKey) {
		this.synForeignKey = synForeignKey;
	}

	public boolean isSynDefaultValue() {
		return synDefaultValue;
	}

	public void setSynDefaultValue(boolean synDefaultValue) {
		this.synDefaultValue = synDefaultValue;
	}

	public boolean isSynIndex() {
		return synIndex;
	}

	public void setSynIndex(boolean synIndex) {
		this.synIndex = synIndex;
	}

	public boolean isSynSequence() {
		return synSequence;
	}

	public void setSynSequence(boolean synSequence) {
		this.synSequence = synSequence;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public boolean isParallel() {
		return parallel;
	}

	public void setParallel(boolean parallel) {
		this.parallel = parallel;
	}

	public int getParallelRecordCount() {
		return parallelRecordCount;
	}

	public void setParallelRecordCount(int parallelRecordCount) {
		this.parallelRecordCount = parallelRecordCount;
	}

	public int getMaxThread() {
		return maxThread;
	}

	public void setMaxThread(int maxThread) {
		this.maxThread = maxThread;
	}

	public boolean isAll() {
		return all;
	}

	public void setAll(boolean all) {
		this.all = all;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getSynSchema() {
		return synSchema;
	}

	public void setSynSchema(String synSchema) {
		this.synSchema = synSchema;
	}

	public List<SynchronizedInfo> getTables() {
		return tables;
	}

	public void setTables(List<SynchronizedInfo> tables) {
		this.tables = tables;
	}

	/**
	 * The pattern compiled, null when it is unset.
	 */
	public Pattern getPatternObj() {
		// Compiles on every call, so each call returns a new Pattern. A malformed expression
		// throws PatternSyntaxException here, not in setPattern.
		return pattern == null ? null : Pattern.compile(pattern);
	}

	/**
	 * The new entry carries only its name, so its sync schema stays null until initTables fills it
	 * in. Names are not checked for duplicates, and adding one twice gives two entries.
	 */
	public void addTable(String name) {
		SynchronizedInfo table = new SynchronizedInfo();
		table.setTable(name);
		// The list is created lazily. If setTables already supplied a list, the entry is appended
		// to that same list.
		if (tables == null) {
			tables = new ArrayList<>();
		}
		tables.add(table);
	}

	/**
	 * Gives every table that leaves its sync schema unset the struct's own.
	 */
	public void initTables() {
		if (tables == null) {
			return;
		}
		for (SynchronizedInfo table : tables) {
			// Only a null schema counts as unset, so an entry's empty string is kept. If the
			// struct's own synSchema is still null, entries stay null, and calling this before
			// setSynSchema leaves them that way.
			if (table.getSynSchema() == null) {
				table.setSynSchema(synSchema);
			}
		}
	}
}
