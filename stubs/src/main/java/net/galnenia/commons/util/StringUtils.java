package net.galnenia.commons.util;

import java.util.List;

/**
 * Stand-in for the maker's StringUtils.
 */
public class StringUtils {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * Appends the values to the buffer, the separator between each two.
	 */
	public static void concat(List<String> values, String separator, StringBuilder buffer) {
		buffer.append(String.join(separator, values));
	}
}
