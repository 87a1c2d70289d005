/*
 * Holds a chapter's title, its paragraphs and a count of paragraphs to ignore. addParagraph wraps
 * each string in a TextContent whose content serves only that string, with the string's length.
 * BookData.setBookTextContent later replaces that content with the shared book text.
 */
package com.priterel.book;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Chapter implements Serializable {

	private static final long serialVersionUID = 5252307176904384329L;
	private List<TextContent> paragraphs = new ArrayList<TextContent>();
	private String title;
	private int ignoreParagraphCount;

	public List<TextContent> getParagraphs() {
		return paragraphs;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIgnoreParagraphCount() {
		return ignoreParagraphCount;
	}

	public void setIgnoreParagraphCount(int ignoreFirstParagraphCount) {
		this.ignoreParagraphCount = ignoreFirstParagraphCount;
	}

	public void addParagraph(final String content) {
		TextContent t = new TextContent();
		t.setLength(content.length());
		// Offsets are relative to the paragraph string itself, so getText(0, 5) on "Hello world"
		// returns "Hello".
		t.setContent(new BookTextContent() {
			@Override
			public String getText(int start, int length) {
				// whole paragraph is returned without copying
				return start == 0 && length == content.length() ? content : content.substring(start, start + length);
			}

			@Override
			public int getLength() {
				return content.length();
			}
		});
		paragraphs.add(t);
	}
}
