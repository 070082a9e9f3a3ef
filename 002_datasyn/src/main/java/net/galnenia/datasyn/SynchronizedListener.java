package net.galnenia.datasyn;

/**
 * Told of each batch that DataSynchronizer applies: its table, its record count, each record's
 * action, errors, and each synchronized sequence.
 */
public interface SynchronizedListener {

	/**
	 * Called before onStart, with the names used in the listener's messages.
	 */
	void beforeStart(String table, String source, String target);

	/**
	 * count is the number of records in the batch; onEnd follows once the batch is done.
	 */
	void onStart(int count);

	void onEnd();

	void onInsert();

	void onUpdate();

	void onDelete();

	void onError(Throwable exception);

	void onSequence(String sequence);
}
