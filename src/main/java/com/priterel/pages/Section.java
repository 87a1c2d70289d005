package com.priterel.pages;

import com.priterel.book.Chapter;
import com.priterel.reader.TextWidth;

/**
 * Paged view of one chapter; splitOnPages lays out pages from the text width, line width and
 * lines per page.
 */
public interface Section {
    boolean currentPageHashCharacter(int character);

    Chapter getChapter();

    int getCurrentCharacter();

    int getCurrentPage();

    Page getPage();

    int getPageCount();

    int getProgress(int bookLength);

    void setChapter(Chapter chapter);

    void setCurrentPage(int page);

    void setCurrentPageByCharacteNumber(int character);

    void splitOnPages(TextWidth width, int lineWidth, int linesPerPage);
}
