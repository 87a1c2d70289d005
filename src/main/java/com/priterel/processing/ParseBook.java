/*
 * Priority-1 task that passes the book file and its provider to BookSaver with a
 * JSONBookDataSerializer. It is skipped once the provider reports the book as parsed.
 */
package com.priterel.processing;

import com.priterel.book.ContentProvider;
import com.priterel.common.book.BookSaver;
import com.priterel.entity.Book;

import java.io.File;
import java.io.IOException;

public class ParseBook extends BookProcessTask {

	public ParseBook(ContentProvider provider, File file, Book book) {
		super(provider, file, book);
	}

	@Override
	protected void innerProcess() throws IOException {
		BookSaver.saveBook(file, provider, new JSONBookDataSerializer());
	}

	@Override
	public boolean needToProcess() {
		return !provider.isParsed();
	}

	@Override
	public int getPriority() {
		return 1;
	}

}
