package net.galnenia.commons.util;

import java.util.UUID;

/**
 * Stand-in for the maker's CommonUtils.
 */
public class CommonUtils {

	/**
	 * A random id of 32 hex characters.
	 */
	public static String uuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
