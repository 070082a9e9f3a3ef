package net.galnenia.commons.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the maker's Log, written over java.util.logging.
 */
public class Log implements LightLog {
	private final Logger logger;

	public Log(String name) {
		logger = Logger.getLogger(name);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void error(String message) {
		logger.severe(message);
	}

	public void error(Throwable exception) {
		logger.log(Level.SEVERE, String.valueOf(exception), exception);
	}

	public void error(String message, Throwable exception) {
		logger.log(Level.SEVERE, message, exception);
	}

	public void error(String message, StackTraceElement[] stacks) {
		StringBuilder buffer = new StringBuilder(message);
		if (stacks != null) {
			for (StackTraceElement stack : stacks) {
				buffer.append("\n\tat ").append(stack);
			}
		}
		logger.severe(buffer.toString());
	}
}
