package net.galnenia.commons.util;

import net.galnenia.commons.log.LogManager;

/**
 * Stand-in for the maker's ExceptionUtils.
 */
public class ExceptionUtils {

	public static void logException(Throwable exception) {
		LogManager.getLog("net.galnenia").error(exception);
	}
}
