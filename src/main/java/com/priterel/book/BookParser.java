package com.priterel.book;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parser to parse book to chapters and content.
 * 
 */
public interface BookParser {

	/**
	 * Parse input stream as book and store chapters in provided content
	 * provider.
	 * 
	 * @param is
	 *            input stream book
	 * @param contentProvider
	 *            provider to store book data chapters
	 * @return book data
	 * @throws IOException
	 */
	BookData parserBook(InputStream is, ContentProvider contentProvider) throws IOException;
}
