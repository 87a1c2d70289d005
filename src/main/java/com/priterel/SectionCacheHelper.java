package com.priterel;

import android.content.Context;

import com.priterel.entity.Book;
import com.priterel.pages.impl.SectionImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps sections already split into pages, keyed by everything that shapes the pages. The
 * sections are kept in memory until close().
 */
public class SectionCacheHelper {
	private Map<String, SectionImpl> cache = new HashMap<String, SectionImpl>();

	public SectionCacheHelper(Context context) {
	}

	/**
	 * A section comes back as it was split, on its first page.
	 */
	public SectionImpl getFromCache(Book book, int section, boolean landscape, boolean splitPages, String fontName, int fontSize, int width, int height) {
		SectionImpl sectionImpl = cache.get(key(book, section, landscape, splitPages, fontName, fontSize, width, height));
		if (sectionImpl != null)
			sectionImpl.setCurrentPage(0);
		return sectionImpl;
	}

	public void setToCache(Book book, int section, boolean landscape, boolean splitPages, String fontName, int fontSize, SectionImpl sectionImpl, int width, int height) {
		cache.put(key(book, section, landscape, splitPages, fontName, fontSize, width, height), sectionImpl);
	}

	private String key(Book book, int section, boolean landscape, boolean splitPages, String fontName, int fontSize, int width, int height) {
		return book.getFile() + '|' + section + '|' + landscape + '|' + splitPages + '|' + fontName + '|' + fontSize + '|' + width + '|' + height;
	}

	public void close() {
		cache.clear();
	}
}
