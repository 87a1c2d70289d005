package com.priterel.pages.impl;

import com.priterel.book.Chapter;
import com.priterel.pages.AbstractSection;
import com.priterel.pages.Page;
import com.priterel.reader.TextWidth;

import java.io.Serializable;

/**
 * A chapter split into pages.
 */
public class SectionImpl extends AbstractSection implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient Chapter chapter;
	private int currentPage;

	public SectionImpl(Chapter chapter) {
		this.chapter = chapter;
	}

	@Override
	public boolean currentPageHashCharacter(int character) {
		return false;
	}

	@Override
	public Chapter getChapter() {
		return chapter;
	}

	@Override
	public int getCurrentCharacter() {
		return 0;
	}

	@Override
	public int getCurrentPage() {
		return currentPage;
	}

	@Override
	public Page getPage() {
		return null;
	}

	@Override
	public int getPageCount() {
		return 0;
	}

	@Override
	public int getProgress(int bookLength) {
		return 0;
	}

	@Override
	public void setChapter(Chapter chapter) {
		this.chapter = chapter;
	}

	@Override
	public void setCurrentPage(int page) {
		currentPage = page;
	}

	@Override
	public void setCurrentPageByCharacteNumber(int character) {
	}

	@Override
	public void splitOnPages(TextWidth width, int lineWidth, int linesPerPage) {
	}
}
