/*
 * A serializable holder for one path string, set only by the constructor.
 */
package net.galnenia.datasyn;

import java.io.Serializable;

public class Path implements Serializable{
	private static final long serialVersionUID = -8688213188118455752L;
	private String path;
	public Path(String path){
		this.path=path;
	}
	public String getPath() {
		return path;
	}
}
