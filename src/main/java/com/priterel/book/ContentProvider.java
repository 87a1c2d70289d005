package com.priterel.book;

import com.priterel.db.ArbitraryReader;
import com.priterel.entity.BookType;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.List;

/**
 * One stored book. The constants below name its files, and CONSTS lists every internal file name.
 */
public interface ContentProvider extends Closeable {

	/**
	 * Words parsed marker exists when words are parsed
	 */
	static String WORDS_PARSED = "word-parsed.marker";
	/**
	 * Parsed file marker exists when whole book is parsed
	 */
	static String PARSED = "parsed.marker";
	/**
	 * Content contains all book text that was imported.
	 */
	static String CONTENT = "content.txt";

	/**
	 * words.db keeps all words located in book
	 */
	static String WORDS_DB = "words.db";

	/**
	 * words.index keeps all words index located in book
	 */
	static String WORDS_INDEX = "words.index";

	/**
	 * book.json keeps the book structure, chapter names paragraphs
	 */
	static String BOOK_DATA = "book.json";

	/**
	 * suffix of bookmark file
	 */
	static String BOOKMARK_SUFIX = ".bookmark";

	/**
	 * chapter files prefix
	 */
	static String CHAPTER_PREFIX = "chapter_";

	static String MD5 = "md5.txt";

	/**
	 * All book internal file names.
	 */
	static String[] CONSTS = { CONTENT, WORDS_DB, WORDS_INDEX, BOOK_DATA, PARSED, WORDS_PARSED, MD5 };
	
	boolean isParsed();

	/**
	 * Until this is true, BookWordsAppearance returns nothing for every query.
	 */
	boolean isWordsParsed();

	void parsed() throws IOException;

	/**
	 * SentenceParser calls this only after words.db and words.index are fully written, so true
	 * means both are complete.
	 */
	void wordsParsed() throws IOException;

	BookTextContent getContent() throws IOException;

	boolean hasMd5();

	void calcMD5();

	String getMD5();

	BookType geBookType();

	/**
	 * 
	 * Remove all book content
	 * 
	 */
	void clean();

	/**
	 * AbstractContentProvider decodes the content as UTF-8.
	 */
	Reader getContentReader() throws IOException;

	OutputStream getContentOutputStream() throws IOException;

	OutputStream getWordsIndexOutputStream() throws IOException;

	OutputStream getWordsDbOutputStream() throws IOException;

	InputStream getBookDataInputStream() throws IOException;

	OutputStream getBookDataOutputStream() throws IOException;

	InputStream getWordsIndexInputStream() throws IOException;

	/**
	 * Passed to the DB constructor together with the index stream.
	 */
	int getWordsIndexInputStreamSize();

	/**
	 * BookWordsAppearance reads entries at given byte offsets from this and closes it in its own
	 * close().
	 */
	ArbitraryReader getWordsDb() throws IOException;

	List<Bookmark> getBookmarks();

	/**
	 * Bookmarks are grouped by chapter index.
	 */
	List<Bookmark> getBookmarks(int chapter);

	void addBookmark(int chapter, Bookmark bookmark);

	void removeBookmark(int chapter, Bookmark bookmark);

}
