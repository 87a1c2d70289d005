/*
 * Holds a key string with the start, length and count of its data. Order compares the UTF-8 bytes,
 * but equality and hash use the string alone.
 */
package com.priterel.db;

import java.io.UnsupportedEncodingException;

/**
 * An entry of a DB index: the word and where its data lies. Sorted as DB.compare searches:
 * UTF-8 bytes compared as signed bytes, a prefix first.
 */
public class DBKey implements Comparable<DBKey> {
	private String key;
	private int start;
	private int length;
	private int count;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public byte[] getBytes() {
		try {
			// Every Java platform supports UTF-8, so the catch only wraps the checked exception.
			return key.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int compareTo(DBKey o) {
		// Both keys are encoded again on each comparison, which costs an allocation per call
		// during sorting.
		byte[] a = getBytes();
		byte[] b = o.getBytes();
		for (int i = 0; i < a.length && i < b.length; i++) {
			if (a[i] != b[i]) {
				// Bytes are signed, so non-ASCII lead bytes sort before ASCII: the first byte of
				// "é" (0xC3, which is -61) comes before "a" (97).
				return a[i] < b[i] ? -1 : 1;
			}
		}
		// When one key is a prefix of the other, the shorter one comes first: "ab" against "abc"
		// gives 2 - 3 = -1.
		return a.length - b.length;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DBKey)) {
			return false;
		}
		String other = ((DBKey) o).key;
		return key == null ? other == null : key.equals(other);
	}

	@Override
	public int hashCode() {
		return key == null ? 0 : key.hashCode();
	}
}
