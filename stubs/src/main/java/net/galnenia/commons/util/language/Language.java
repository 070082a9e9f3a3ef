package net.galnenia.commons.util.language;

/**
 * Stand-in for the maker's Language: words from the loader that was set, none before.
 */
public class Language {
	private static FileLanguageLoader loader;

	public static void setLoader(FileLanguageLoader loader) {
		Language.loader = loader;
	}

	public static String getWord(String key) {
		return loader == null ? null : loader.getWords().getProperty(key);
	}
}
