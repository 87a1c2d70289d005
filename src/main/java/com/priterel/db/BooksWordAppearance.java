/*
 * Keeps up to six opened per-book word indexes and merges their phrase lookups: appearances are
 * concatenated in list order and capped, and counts are summed.
 */
package com.priterel.db;

import com.priterel.book.BookWordsAppearance;
import com.priterel.book.ContentProvider;
import com.priterel.book.TextContent;
import com.priterel.dictionary.Phrase;
import com.priterel.dictionary.PhraseEx;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BooksWordAppearance implements Closeable {
	private List<BookWordsAppearance> dbs = new ArrayList<BookWordsAppearance>();
	public static final int MAX_BOOKS_IM_MEMORY = 6;
	
	public void add(ContentProvider provider) throws IOException {
		for (BookWordsAppearance bwa : dbs) {
			if (bwa.getContentProvider().equals(provider))
				return; // exists
		}
		// New books go to the front, and the last entry is closed and removed, so the earliest
		// added book is evicted first; a book already present keeps its place.
		while (dbs.size() >= MAX_BOOKS_IM_MEMORY)
			dbs.remove(dbs.size()-1).close();
		BookWordsAppearance bwa = new BookWordsAppearance(provider);
		bwa.open();
		dbs.add(0, bwa);
	}

	@Override
	public void close() throws IOException {
		for (BookWordsAppearance d : dbs)
			d.close();
		dbs.clear();
	}

	public List<TextContent> getAppearances(Phrase phrase) throws IOException {
		List<TextContent> res = new ArrayList<TextContent>();
		for (BookWordsAppearance d : dbs) {
			// The cap is checked before each book, so the list can overshoot; e.g. books giving
			// 100 and then 50 appearances make 150, which is cut to 120.
			if (res.size() > 120) {
				break; // enough results
			}
			res.addAll(d.getAppearances(phrase));
		}
		if (res.size() > 120) {
			res = res.subList(0, 120);
		}
		return res;
	}
	
	public void fillAppearanceInfo(PhraseEx phrase) {
		int count = 0;
		for (BookWordsAppearance d : dbs) {
			try {
				count += d.getAppearanceCount(phrase);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		phrase.setOccurrenceCount(count);
	}
}
