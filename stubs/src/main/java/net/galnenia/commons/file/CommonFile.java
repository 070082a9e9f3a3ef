package net.galnenia.commons.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the maker's CommonFile: one file of a CommonFileService.
 */
public class CommonFile {
	private final File file;

	CommonFile(File file) {
		this.file = file;
	}

	/**
	 * The file's content, as CommonFileService.upload takes it.
	 */
	public InputStream getInputable() throws IOException {
		return new FileInputStream(file);
	}
}
