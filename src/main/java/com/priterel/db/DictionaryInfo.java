package com.priterel.db;

/**
 * Natural order compares dictionaries; the shared implementation orders by title.
 */
public interface DictionaryInfo extends Comparable<DictionaryInfo> {
	/** Unique key of the dictionary */
	public String key();
	/** Title of the dictionary */
	public String title();
	/** Dictionary type */
	public DictionaryType type();
	/** File name related to the dictionary */
	public String file();
}
