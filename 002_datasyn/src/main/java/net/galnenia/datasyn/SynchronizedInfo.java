/*
 * Mutable settings that the service and synchronizer read. Mode starts as table and interval at
 * 10000; every other field is null or false until set. Two getters derive their result instead of
 * returning the stored field.
 */
package net.galnenia.datasyn;

import java.util.List;

/**
 * One table's synchronization settings.
 */
public class SynchronizedInfo {
	private String table;
	private String targetTable;
	/**
	 * When null, the service fills these from the table's primary key; with neither, the table
	 * gets no change table, flag column or triggers.
	 */
	private List<String> keys;
	/**
	 * Besides the keys, only these columns are read from the source and written to the target.
	 */
	private List<String> columns;
	private List<String> existsKeys;
	/**
	 * In table mode changes are queued as rows of a change table; in column mode they are marked
	 * by a flag column in the table itself.
	 */
	private SynchronizeMode mode = SynchronizeMode.table;
	/**
	 * The column-mode flag: 1 inserted, 2 updated, negated on error. The service adds it with
	 * default 1 when the table lacks it.
	 */
	private String synColumn;
	/**
	 * Holds the change table. For a two-way table outside SQL Server, it also holds the
	 * TEMPTABLE_VARIABLE that tags target writes.
	 */
	private String synSchema;
	private String condition;
	private Boolean mergeRepeat;
	/**
	 * When false and a sync schema is set, target writes are tagged so that the target's own
	 * triggers do not queue them back.
	 */
	private boolean unilateral;
	private boolean backup;
	private boolean initData;
	private boolean insertOnly;
	private List<SubSynchronizedInfo> subSynchronizedInfos;
	private List<String> fileColumns;
	private String fileSource;
	private String fileTarget;
	private Long min;
	private Long max;
	// window of the initial copy, in key units
	private int interval = 10000;

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	/**
	 * The table's name on the target, by default its own.
	 */
	public String getTargetTable() {
		return targetTable == null ? table : targetTable;
	}

	public void setTargetTable(String targetTable) {
		this.targetTable = targetTable;
	}

	public List<String> getKeys() {
		return keys;
	}

	public void setKeys(List<String> keys) {
		this.keys = keys;
	}

	public List<String> getColumns() {
		return columns;
	}

	public void setColumns(List<String> columns) {
		this.columns = columns;
	}

	public List<String> getExistsKeys() {
		return existsKeys;
	}

	public void setExistsKeys(List<String> existsKeys) {
		this.existsKeys = existsKeys;
	}

	public SynchronizeMode getMode() {
		return mode;
	}

	public void setMode(SynchronizeMode mode) {
		this.mode = mode;
	}

	public String getSynColumn() {
		return synColumn;
	}

	public void setSynColumn(String synColumn) {
		this.synColumn = synColumn;
	}

	/**
	 * In table mode with a sync schema the same-named table there, which the dialects' triggers
	 * write; else null.
	 */
	public String getSynTable() {
		// Example: schema SYN and table ORDERS in table mode give SYN.ORDERS; in column mode the
		// result is null even with a schema.
		return mode == SynchronizeMode.table && synSchema != null ? synSchema + "." + table : null;
	}

	public String getSynSchema() {
		return synSchema;
	}

	public void setSynSchema(String synSchema) {
		this.synSchema = synSchema;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public Boolean getMergeRepeat() {
		return mergeRepeat;
	}

	public void setMergeRepeat(Boolean mergeRepeat) {
		this.mergeRepeat = mergeRepeat;
	}

	public boolean isUnilateral() {
		return unilateral;
	}

	public void setUnilateral(boolean unilateral) {
		this.unilateral = unilateral;
	}

	public boolean isBackup() {
		return backup;
	}

	public void setBackup(boolean backup) {
		this.backup = backup;
	}

	public boolean isInitData() {
		return initData;
	}

	public void setInitData(boolean initData) {
		this.initData = initData;
	}

	public boolean isInsertOnly() {
		return insertOnly;
	}

	public void setInsertOnly(boolean insertOnly) {
		this.insertOnly = insertOnly;
	}

	public List<SubSynchronizedInfo> getSubSynchronizedInfos() {
		return subSynchronizedInfos;
	}

	public void setSubSynchronizedInfos(List<SubSynchronizedInfo> subSynchronizedInfos) {
		this.subSynchronizedInfos = subSynchronizedInfos;
	}

	public List<String> getFileColumns() {
		return fileColumns;
	}

	public void setFileColumns(List<String> fileColumns) {
		this.fileColumns = fileColumns;
	}

	public String getFileSource() {
		return fileSource;
	}

	public void setFileSource(String fileSource) {
		this.fileSource = fileSource;
	}

	public String getFileTarget() {
		return fileTarget;
	}

	public void setFileTarget(String fileTarget) {
		this.fileTarget = fileTarget;
	}

	public Long getMin() {
		return min;
	}

	public void setMin(Long min) {
		this.min = min;
	}

	public Long getMax() {
		return max;
	}

	public void setMax(Long max) {
		this.max = max;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}
}
