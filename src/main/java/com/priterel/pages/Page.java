package com.priterel.pages;

/**
 * One page of a section: the section text and the page's lines.
 */
public class Page {
	public char[] text;
	public int[] startLines;
	public int[] lengthLines;
	public boolean[] end;
	private int maxLineCount;

	public int getMaxLineCount() {
		return maxLineCount;
	}

	public void setMaxLineCount(int maxLineCount) {
		this.maxLineCount = maxLineCount;
	}

	public String getText() {
		int last = startLines.length - 1;
		return new String(text, startLines[0], startLines[last] + lengthLines[last] - startLines[0]);
	}
}
