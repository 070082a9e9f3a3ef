package net.galnenia.commons.util;

/**
 * Stand-in for the maker's ObjectFactory.
 */
public interface ObjectFactory<T> {

	T create();
}
