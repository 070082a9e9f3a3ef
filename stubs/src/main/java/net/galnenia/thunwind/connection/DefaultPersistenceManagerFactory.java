package net.galnenia.thunwind.connection;

import net.galnenia.commons.util.SystemConfig;
import net.galnenia.thunwind.PersistenceManager;

/**
 * Stand-in for the maker's factory: the PersistenceManager configured under a name.
 */
public class DefaultPersistenceManagerFactory {

	public PersistenceManager getManager(String name) {
		try {
			return (PersistenceManager) SystemConfig.getInstance().get(PersistenceManager.class, name);
		} catch (Exception ex) {
			return null;
		}
	}
}
