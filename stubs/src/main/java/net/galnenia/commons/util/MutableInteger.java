package net.galnenia.commons.util;

/**
 * Stand-in for the maker's MutableInteger: a counter that callers also wait and notify on.
 */
public class MutableInteger {
	private int value;

	public synchronized int get() {
		return value;
	}

	public synchronized int incrementAndGet() {
		return ++value;
	}
}
