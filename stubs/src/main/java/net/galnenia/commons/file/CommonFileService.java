package net.galnenia.commons.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the maker's CommonFileService: files kept under a folder, root.
 */
public class CommonFileService {
	private String root;

	public void setRoot(String root) {
		this.root = root;
	}

	/**
	 * null when there is no such file.
	 */
	public CommonFile getFile(String path) {
		File file = new File(root, path);
		return file.isFile() ? new CommonFile(file) : null;
	}

	public void upload(String path, InputStream in) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		try (InputStream input = in) {
			Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
