package com.priterel.book;

/**
 * A place in a book: the chapter and the character in it. Sorted by chapter, then position.
 */
public class Bookmark implements Comparable<Bookmark> {
	private int chapter;
	private int position;
	private String description;

	public int getChapter() {
		return chapter;
	}

	public void setChapter(int chapter) {
		this.chapter = chapter;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public int compareTo(Bookmark o) {
		if (chapter != o.chapter) {
			return chapter < o.chapter ? -1 : 1;
		}
		return position < o.position ? -1 : (position == o.position ? 0 : 1);
	}
}
