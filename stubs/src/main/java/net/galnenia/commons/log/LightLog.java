package net.galnenia.commons.log;

/**
 * Stand-in for the maker's LightLog: the messages a log takes.
 */
public interface LightLog {

	void info(String message);

	void error(String message);

	void error(Throwable exception);

	void error(String message, Throwable exception);

	void error(String message, StackTraceElement[] stacks);
}
