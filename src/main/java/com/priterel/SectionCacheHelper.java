package com.priterel;

import android.content.Context;

import com.priterel.entity.Book;
import com.priterel.pages.impl.SectionImpl;

/**
 * Keeps sections already split into pages, keyed by everything that shapes the pages.
 */
public class SectionCacheHelper {

	public SectionCacheHelper(Context context) {
	}

	public SectionImpl getFromCache(Book book, int section, boolean landscape, boolean splitPages, String fontName, int fontSize, int width, int height) {
		return null;
	}

	public void setToCache(Book book, int section, boolean landscape, boolean splitPages, String fontName, int fontSize, SectionImpl sectionImpl, int width, int height) {
	}

	public void close() {
	}
}
