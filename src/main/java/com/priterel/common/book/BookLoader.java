/*
 * Loads a book's serialized data from the provider, closing that stream even if deserialization
 * fails, then attaches the provider's text content before returning it.
 */
package com.priterel.common.book;

import com.priterel.book.BookData;
import com.priterel.book.BookDataSerializer;
import com.priterel.book.ContentProvider;

import java.io.IOException;
import java.io.InputStream;

public class BookLoader {

	public static BookData loadBook(ContentProvider cp, BookDataSerializer serializer) throws IOException {
		InputStream is = cp.getBookDataInputStream();
		BookData bd;
		try {
			bd = serializer.load(is);
		} finally {
			is.close();
		}
		bd.setBookTextContent(cp.getContent());
		return bd;
	}

}
