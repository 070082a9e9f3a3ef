package net.galnenia.datasyn;

import java.util.Map;

/**
 * Told of each batch that DataSynchronizer applies: its table, its record count, each record's
 * action, errors, and each synchronized sequence.
 */
public interface SynchronizedListener {

	void beforeStart(String table, String source, String target);

	/**
	 * count is the number of records in the batch being applied; onEnd closes that batch.
	 */
	void onStart(int count);

	void onEnd();

	void onInsert(Map<String, Object> keys, Map<String, Object> values);

	void onUpdate(Map<String, Object> keys, Map<String, Object> values);

	void onDelete(Map<String, Object> keys);

	void onError(Throwable exception);

	void onSequence(String sequence);
}
