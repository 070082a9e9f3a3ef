package net.galnenia.commons.util.language;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

/**
 * Stand-in for the maker's FileLanguageLoader: the words of language_&lt;locale&gt;.properties in
 * the folder, for the default locale; no words when there is no such file.
 */
public class FileLanguageLoader {
	private final Properties words = new Properties();

	public FileLanguageLoader(String dir) {
		File file = new File(dir, "language_" + Locale.getDefault() + ".properties");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				words.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (Exception ex) {
				words.clear();
			}
		}
	}

	Properties getWords() {
		return words;
	}
}
