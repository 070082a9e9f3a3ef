/*
 * Builds each synchronizer from its struct's source, target, backup and foreign-key flag, then
 * sets the default-value, index and sequence flags. It runs init, fills the struct's tables and
 * adds each one, attaches a listener from the subclass and starts it. A null synchronizer list
 * starts nothing.
 */
package net.galnenia.datasyn;

import net.galnenia.commons.log.Log;
import net.galnenia.commons.log.LogManager;

/**
 * Starts a DataSynchronizer for each synchronizer of a container; one that fails is logged and
 * the others still start.
 */
public abstract class SynchronizedExecutor {
	protected Log log;

	public SynchronizedExecutor(String name) {
		// A null name logs under the package's own logger; any other name is appended after a dot.
		log = LogManager.getLog(name == null ? "net.galnenia.datasyn" : "net.galnenia.datasyn." + name);
	}

	/**
	 * Called once for each synchronizer, just before that synchronizer starts.
	 */
	protected abstract SynchronizedListener createListener();

	public void start(SynchronizedContainer container) {
		if (container.getSynchronizers() == null) {
			return;
		}
		for (SynchronizedStruct struct : container.getSynchronizers()) {
			try {
				DataSynchronizer synchronizer = new DataSynchronizer(struct.getSource(), struct.getTarget(), struct.getBackup(), struct.isSynForeignKey(), log);
				synchronizer.setSynDefaultValue(struct.isSynDefaultValue());
				synchronizer.setSynIndex(struct.isSynIndex());
				synchronizer.setSynSequence(struct.isSynSequence());
				// The synchronizer is initialized before any table is added; initTables fills the
				// struct's list, which is still checked for null.
				synchronizer.init();
				struct.initTables();
				if (struct.getTables() != null) {
					for (SynchronizedInfo table : struct.getTables()) {
						synchronizer.addTable(table);
					}
				}
				synchronizer.setListener(createListener());
				synchronizer.start();
			} catch (Throwable ex) {
				log.error("start synchronizer from " + struct.getSource() + " to " + struct.getTarget() + " failed", ex);
			}
		}
	}
}
