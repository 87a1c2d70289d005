package com.priterel.pages;

import com.priterel.book.Chapter;
import com.priterel.reader.TextWidth;

/**
 * Paged view of one chapter; splitOnPages lays out pages from the text width, visible height and
 * font size.
 */
public interface Section {
    boolean currentPageHashCharacter(int character);

    Chapter getChapter();

    int getCurrentCharacter();

    int getCurrentPage();

    Page getPage();

    int getPageCount();

    int getProgress(int page);

    void setChapter(Chapter chapter);

    void setCurrentPage(int page);

    void setCurrentPageByCharacteNumber(int character);

    void splitOnPages(TextWidth width, int visibleAreaHeight, int fontSize);
}
