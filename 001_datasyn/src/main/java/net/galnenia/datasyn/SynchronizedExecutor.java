package net.galnenia.datasyn;

import net.galnenia.commons.log.Log;
import net.galnenia.commons.log.LogManager;

/**
 * Starts a DataSynchronizer for each synchronizer of a container, each thread of it with a
 * listener of its own; one that fails is logged and the others still start.
 */
public abstract class SynchronizedExecutor {
	protected Log log;

	public SynchronizedExecutor(String name) {
		// A null name logs under the package logger itself, and any other name under a child of
		// it.
		log = LogManager.getLog(name == null ? "net.galnenia.datasyn" : "net.galnenia.datasyn." + name);
	}

	protected abstract SynchronizedListener createListener();

	public void start(SynchronizedContainer container) {
		// With no synchronizers configured, nothing starts and nothing is logged.
		if (container.getSynchronizers() == null) {
			return;
		}
		for (SynchronizedStruct struct : container.getSynchronizers()) {
			try {
				DataSynchronizer synchronizer = new DataSynchronizer(struct, log);
				synchronizer.init();
				// The factory is set after init and before start, and each call makes a fresh
				// listener.
				synchronizer.setListenerFactory(this::createListener);
				synchronizer.start();
			} catch (Throwable ex) {
				log.error("start synchronizer from " + struct.getSource() + " to " + struct.getTarget() + " failed", ex);
			}
		}
	}
}
