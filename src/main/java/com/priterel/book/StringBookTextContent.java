/*
 * Serves book text from an in-memory buffer. The StringBuilder constructor shares the caller's
 * builder. getText takes a length, not an end index, so getText(5, 3) returns chars 5 to 7.
 */
package com.priterel.book;

public class StringBookTextContent implements BookTextContent {

	private final StringBuilder content;

	public StringBookTextContent(StringBuilder content) {
		super();
		this.content = content;
	}

	public StringBookTextContent(String content) {
		super();
		this.content = new StringBuilder(content);
	}

	@Override
	public String getText(int start, int length) {
		return this.content.substring(start, start + length);
	}

	@Override
	public int getLength() {
		return this.content.length();
	}

}
