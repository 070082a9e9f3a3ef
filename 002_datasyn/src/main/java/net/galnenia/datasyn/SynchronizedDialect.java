package net.galnenia.datasyn;

import java.util.List;

/**
 * What differs per database in change capture: the triggers that queue changes, and sequences.
 */
public interface SynchronizedDialect {

	void init(SynchronizedInfo table, SynchronizedDao dao) throws Exception;

	void createInsertTrigger(SynchronizedInfo table, SynchronizedDao dao) throws Exception;

	void createUpdateTriggerWithColumnMode(SynchronizedInfo table, SynchronizedDao dao) throws Exception;

	void createUpdateTriggerWithTableMode(SynchronizedInfo table, SynchronizedDao dao) throws Exception;

	void createDeleteTrigger(SynchronizedInfo table, SynchronizedDao dao) throws Exception;

	boolean useSchema();

	List<Sequence> getSequences(SynchronizedDao dao) throws Exception;

	void synSequence(Sequence sequence, SynchronizedDao dao) throws Exception;

	/**
	 * The table's triggers for its mode, those of table mode only with a change table to write;
	 * the delete trigger whenever it has a change table.
	 */
	default void createTriggers(SynchronizedInfo table, SynchronizedDao dao) throws Exception {
		// init runs before any trigger is created.
		init(table, dao);
		// A table-mode table without a sync schema gets init but no triggers.
		if (table.getMode() == SynchronizeMode.table && table.getSynTable() != null) {
			createInsertTrigger(table, dao);
			createUpdateTriggerWithTableMode(table, dao);
		} else if (table.getMode() == SynchronizeMode.column) {
			createUpdateTriggerWithColumnMode(table, dao);
		}
		// getSynTable is null outside table mode, so the delete trigger is made only alongside the
		// table-mode pair; column mode gets none.
		if (table.getSynTable() != null) {
			createDeleteTrigger(table, dao);
		}
	}
}
