/*
 * Points into a BookTextContent rather than holding characters, and getText asks the content for
 * the slice on each call. Two pieces are equal only when they have the same start and length and
 * equal content, so equal ranges of different content differ.
 */
package com.priterel.book;

import java.io.Serializable;

/**
 * A piece of a book's text: length characters from start.
 */
public class TextContent implements Serializable {
	private static final long serialVersionUID = 1L;

	private BookTextContent content;
	private int start;
	private int length;

	public TextContent() {
	}

	public TextContent(BookTextContent content, int start, int length) {
		this.content = content;
		this.start = start;
		this.length = length;
	}

	public BookTextContent getContent() {
		return content;
	}

	public void setContent(BookTextContent content) {
		this.content = content;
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

	/**
	 * The default constructor leaves content null, so setContent must be called before this.
	 */
	public String getText() {
		return content.getText(start, length);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TextContent)) {
			return false;
		}
		TextContent t = (TextContent) o;
		return start == t.start && length == t.length
				&& (content == null ? t.content == null : content.equals(t.content));
	}

	@Override
	public int hashCode() {
		// For example, start 2, length 5 and null content give 31 * (31 * 2 + 5) = 31 * 67 = 2077.
		return 31 * (31 * start + length) + (content == null ? 0 : content.hashCode());
	}
}
