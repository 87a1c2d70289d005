/*
 * Parses a book file, stores the resulting book data through the provider, then marks the provider
 * parsed. A name ending in ".zip" in any case is read from its first entry, and the archive is
 * closed in finally; FB2 books get the FB2 parser and every other type the text parser.
 */
package com.priterel.common.book;

import com.priterel.book.BookData;
import com.priterel.book.BookDataSerializer;
import com.priterel.book.BookParser;
import com.priterel.book.ContentProvider;
import com.priterel.common.book.fb2.FictionBook;
import com.priterel.common.book.txt.TxtBook;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BookSaver {

	public static void saveBook(File file, ContentProvider cp, BookDataSerializer serializer) throws IOException {
		ZipFile zipFile = null;
		InputStream is;
		try {
			if (file.getName().toLowerCase().endsWith(".zip")) {
				zipFile = new ZipFile(file);
				// An archive with no entries makes nextElement throw NoSuchElementException.
				ZipEntry firstEntry = zipFile.entries().nextElement();
				is = zipFile.getInputStream(firstEntry);
			} else {
				is = new FileInputStream(file);
			}

			BookParser bp;
			switch (cp.geBookType()) {
				case FB2:
					bp = new FictionBook();
					break;
				default:
					bp = new TxtBook();
					break;
			}
			BookData bd = bp.parserBook(is, cp);
			serializer.store(bd, cp.getBookDataOutputStream());
			// Reached only after store returns, so a failed parse or store leaves isParsed false.
			cp.parsed();
		} finally {
			if (zipFile != null) {
				zipFile.close();
			}
		}
	}

}
