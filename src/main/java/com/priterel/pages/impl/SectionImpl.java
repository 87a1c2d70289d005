package com.priterel.pages.impl;

import com.priterel.book.Chapter;
import com.priterel.book.TextContent;
import com.priterel.pages.AbstractSection;
import com.priterel.pages.Page;
import com.priterel.reader.TextWidth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A chapter split into pages. The section text is the chapter's paragraphs joined by '\n'. Character
 * numbers given out and taken in are offsets in the book text, so they survive a new split.
 */
public class SectionImpl extends AbstractSection implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient Chapter chapter;
	private int currentPage;
	private char[] text;
	/**
	 * Per paragraph: its start in text, its start in the book and its length.
	 */
	private int[] paragraphStarts;
	private int[] paragraphOffsets;
	private int[] paragraphLengths;
	private List<Page> pages = new ArrayList<Page>();

	public SectionImpl(Chapter chapter) {
		this.chapter = chapter;
	}

	@Override
	public boolean currentPageHashCharacter(int character) {
		int start = toBookOffset(pages.get(currentPage).startLines[0]);
		if (currentPage + 1 < pages.size()) {
			return character >= start && character < toBookOffset(pages.get(currentPage + 1).startLines[0]);
		}
		return character >= start && character <= toBookOffset(text.length);
	}

	@Override
	public Chapter getChapter() {
		return chapter;
	}

	@Override
	public int getCurrentCharacter() {
		return toBookOffset(pages.get(currentPage).startLines[0]);
	}

	@Override
	public int getCurrentPage() {
		return currentPage;
	}

	@Override
	public Page getPage() {
		return pages.get(currentPage);
	}

	@Override
	public int getPageCount() {
		return pages.size();
	}

	/**
	 * Percent of the book up to the end of the current page.
	 */
	@Override
	public int getProgress(int bookLength) {
		Page page = pages.get(currentPage);
		int last = page.startLines.length - 1;
		int end = toBookOffset(page.startLines[last] + page.lengthLines[last]);
		return (int) ((long) end * 100 / bookLength);
	}

	@Override
	public void setChapter(Chapter chapter) {
		this.chapter = chapter;
	}

	@Override
	public void setCurrentPage(int page) {
		currentPage = page;
	}

	/**
	 * Opens the page that holds the book offset; an offset before the section opens the first
	 * page, one after it the last.
	 */
	@Override
	public void setCurrentPageByCharacteNumber(int character) {
		int index = toTextIndex(character);
		currentPage = 0;
		for (int i = 1; i < pages.size(); i++) {
			if (pages.get(i).startLines[0] <= index)
				currentPage = i;
			else
				break;
		}
	}

	/**
	 * Wraps each paragraph into lines no wider than lineWidth, breaking at spaces (a word wider
	 * than the line gets a line of its own), and puts linesPerPage lines on a page. Paragraphs
	 * without text take no line. A chapter without text gives one empty page.
	 */
	@Override
	public void splitOnPages(TextWidth width, int lineWidth, int linesPerPage) {
		List<TextContent> paragraphs = chapter.getParagraphs();
		int count = paragraphs.size();
		paragraphStarts = new int[count];
		paragraphOffsets = new int[count];
		paragraphLengths = new int[count];
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			TextContent paragraph = paragraphs.get(i);
			if (i > 0)
				sb.append('\n');
			String s = paragraph.getText();
			paragraphStarts[i] = sb.length();
			paragraphOffsets[i] = paragraph.getStart();
			paragraphLengths[i] = s.length();
			sb.append(s);
		}
		text = new char[sb.length()];
		sb.getChars(0, sb.length(), text, 0);

		List<int[]> lines = new ArrayList<int[]>();
		List<Boolean> ends = new ArrayList<Boolean>();
		for (int i = 0; i < count; i++) {
			int end = paragraphStarts[i] + paragraphLengths[i];
			int pos = skipSpaces(paragraphStarts[i], end);
			while (pos < end) {
				int lineEnd = wordEnd(pos, end);
				int next = skipSpaces(lineEnd, end);
				while (next < end) {
					int candidate = wordEnd(next, end);
					if (width.getWidth(text, pos, candidate - pos) > lineWidth)
						break;
					lineEnd = candidate;
					next = skipSpaces(candidate, end);
				}
				lines.add(new int[]{pos, lineEnd - pos});
				ends.add(next >= end);
				pos = next;
			}
		}
		if (lines.isEmpty()) {
			lines.add(new int[]{0, 0});
			ends.add(true);
		}

		pages = new ArrayList<Page>();
		if (linesPerPage < 1)
			linesPerPage = 1;
		for (int first = 0; first < lines.size(); first += linesPerPage) {
			int n = Math.min(linesPerPage, lines.size() - first);
			Page page = new Page();
			page.text = text;
			page.startLines = new int[n];
			page.lengthLines = new int[n];
			page.end = new boolean[n];
			page.setMaxLineCount(linesPerPage);
			for (int j = 0; j < n; j++) {
				page.startLines[j] = lines.get(first + j)[0];
				page.lengthLines[j] = lines.get(first + j)[1];
				page.end[j] = ends.get(first + j);
			}
			pages.add(page);
		}
		currentPage = 0;
	}

	private int skipSpaces(int pos, int end) {
		while (pos < end && Character.isWhitespace(text[pos]))
			pos++;
		return pos;
	}

	private int wordEnd(int pos, int end) {
		while (pos < end && !Character.isWhitespace(text[pos]))
			pos++;
		return pos;
	}

	private int paragraphOf(int[] starts, int value) {
		int p = 0;
		for (int i = 1; i < starts.length; i++) {
			if (starts[i] <= value)
				p = i;
			else
				break;
		}
		return p;
	}

	private int toBookOffset(int index) {
		if (paragraphStarts.length == 0)
			return index;
		int p = paragraphOf(paragraphStarts, index);
		return paragraphOffsets[p] + Math.max(0, index - paragraphStarts[p]);
	}

	private int toTextIndex(int offset) {
		if (paragraphOffsets.length == 0 || offset < paragraphOffsets[0])
			return 0;
		int p = paragraphOf(paragraphOffsets, offset);
		return paragraphStarts[p] + Math.min(offset - paragraphOffsets[p], paragraphLengths[p]);
	}
}
