package net.galnenia.datasyn;

import java.util.List;

/**
 * Holds a list of SynchronizedStruct entries. The getter returns the stored list itself, which is
 * null until it is set.
 */
public class SynchronizedContainer {
	private List<SynchronizedStruct> synchronizers;

	public List<SynchronizedStruct> getSynchronizers() {
		return synchronizers;
	}

	public void setSynchronizers(List<SynchronizedStruct> synchronizers) {
		this.synchronizers = synchronizers;
	}
}
