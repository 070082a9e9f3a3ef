package net.galnenia.commons.gui;

import net.galnenia.commons.util.language.Language;

/**
 * Stand-in for the maker's GuiUtils: the word Language has for a key, else the default.
 */
public class GuiUtils {

	public static String getWord(String key, String defaultWord) {
		String word = Language.getWord(key);
		return word == null ? defaultWord : word;
	}
}
