/*
 * Priority-2 task, sorted after the same book's ParseBook, that runs
 * BookWordsAppearance.scanBookIfNeeded and closes the scanner even when the scan throws. It is
 * skipped once the provider reports the words as parsed.
 */
package com.priterel.processing;

import com.priterel.book.BookWordsAppearance;
import com.priterel.book.ContentProvider;
import com.priterel.entity.Book;

import java.io.File;
import java.io.IOException;

public class ScanBook extends BookProcessTask {

	public ScanBook(ContentProvider provider, File file, Book book) {
		super(provider, file, book);
	}

	@Override
	protected void innerProcess() throws IOException {
		BookWordsAppearance appearance = new BookWordsAppearance(provider);
		try {
			appearance.scanBookIfNeeded();
		} finally {
			appearance.close();
		}
	}

	@Override
	public boolean needToProcess() {
		return !provider.isWordsParsed();
	}

	@Override
	public int getPriority() {
		return 2;
	}

}
