/*
 * A serializable holder for three values with getters and setters, and no logic of its own.
 */
package com.priterel.book;

import java.io.Serializable;

/**
 * Title, position and nesting level of a book's chapter.
 */
public class ChapterMetadata implements Serializable {
	/**
	 * A fixed serialVersionUID keeps stored instances readable as long as the fields change
	 * compatibly.
	 */
	private static final long serialVersionUID = 1L;

	private String title;
	private int index;
	private int level;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
