package net.galnenia.commons.log;

/**
 * Stand-in for the maker's LogManager: a Log per name.
 */
public class LogManager {

	public static Log getLog(String name) {
		return new Log(name);
	}
}
