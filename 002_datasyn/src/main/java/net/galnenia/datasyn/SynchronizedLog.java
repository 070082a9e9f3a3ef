/*
 * One instance tracks one batch at a time. beforeStart records the names, onStart resets the
 * counters, the on* calls add to them and onEnd reports them. Two batches sharing an instance must
 * therefore not overlap.
 */
package net.galnenia.datasyn;

import java.util.Map;

/**
 * A listener that counts each batch's inserts, updates, deletes and errors and says one line at
 * its end when the batch held records. Where the lines go is left to the subclass.
 */
public abstract class SynchronizedLog implements SynchronizedListener {
	private String table;
	private String source;
	private String target;
	private int count;
	private int inserts;
	private int updates;
	private int deletes;
	private int errors;

	public abstract void info(String message);

	public abstract void error(String message);

	public abstract void error(Throwable exception);

	public abstract void error(String message, Throwable exception);

	public abstract void error(String message, StackTraceElement[] stacks);

	public void beforeStart(String table, String source, String target) {
		this.table = table;
		this.source = source;
		this.target = target;
	}

	public void onStart(int count) {
		this.count = count;
		// The counters are reset here rather than in onEnd, so a batch's figures last until the
		// next batch starts.
		inserts = updates = deletes = errors = 0;
	}

	public void onEnd() {
		// Example: a count of 0 writes nothing; a count of 3 with 2 inserted and 1 failed writes
		// one line with those figures.
		if (count > 0) {
			info("synchronize " + table + " from " + source + " to " + target + ": " + count + " records, " + inserts + " inserted, " + updates + " updated, " + deletes + " deleted, " + errors + " failed");
		}
	}

	public void onInsert() {
		inserts++;
	}

	public void onUpdate() {
		updates++;
	}

	public void onDelete() {
		deletes++;
	}

	/**
	 * These overloads only count; their key and value maps are ignored.
	 */
	public void onInsert(Map<String, Object> keys, Map<String, Object> values) {
		onInsert();
	}

	public void onUpdate(Map<String, Object> keys, Map<String, Object> values) {
		onUpdate();
	}

	public void onDelete(Map<String, Object> keys) {
		onDelete();
	}

	public void onError(Throwable exception) {
		errors++;
		// The error counts toward the batch total and is also written at once, before onEnd.
		error("synchronize " + table + " failed", exception);
	}

	/**
	 * Each sequence is written at once and counts toward no batch.
	 */
	public void onSequence(String sequence) {
		info("synchronize sequence " + sequence);
	}
}
