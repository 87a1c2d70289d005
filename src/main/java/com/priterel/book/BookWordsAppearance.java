/*
 * Answers phrase queries against a per-book word index. DB maps each word to a byte range in the
 * words database holding one 8-byte entry per sentence containing it: a big-endian start int, then
 * a length int. Single-word queries read that list directly. Multi-word queries merge the words'
 * lists on sentence start and re-tokenise each sentence shared by all the words to find the exact
 * phrase. checkIfOpen loads the index, reader and text lazily, only once the provider reports
 * words as parsed, and scanBookIfNeeded builds them with SentenceParser if they are absent.
 */
package com.priterel.book;

import com.priterel.db.ArbitraryReader;
import com.priterel.db.DB;
import com.priterel.db.DBKey;
import com.priterel.dictionary.Phrase;
import com.priterel.text.SimpleTextParser;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 
 * Scan book content remembering all word that exists in file. This file
 * is used to shorten search time and reduce memory flushing.
 * 
 * 
 */
public class BookWordsAppearance implements Closeable {

	/**
	 * Maximum count of example sentences that could be shown.
	 */
	public static final int MAX_SENTENCES_TO_RETURN = 120;

	/**
	 * Source of the text, index and words database; its isWordsParsed decides whether queries can
	 * load anything.
	 */
	private final ContentProvider contentProvider;

	private ArbitraryReader reader;
	private DB db;
	/**
	 * Set by checkIfOpen; every query treats a non-null content as the sign that db and reader are
	 * ready.
	 */
	private BookTextContent content;

	public BookWordsAppearance(ContentProvider contentProvider) {
		this.contentProvider = contentProvider;
	}

	public void open() throws IOException {

	}

	/**
	 * One-word phrases use the stored sentence list, capped at MAX_SENTENCES_TO_RETURN; longer
	 * phrases need the sentence-by-sentence phrase check.
	 */
	public List<TextContent> getAppearances(Phrase phrase) throws IOException {
		if (phrase.getWordCount() == 1) {
			return getAppearances(phrase.getText());
		} else {
			return getAppearances(phrase.getWords());
		}
	}

	/**
	 * For one word this is the key's count, which SentenceParser sets per occurrence: a word used
	 * twice in one sentence counts 2, though only one 8-byte entry is stored.
	 */
	public int getAppearanceCount(Phrase phrase) throws IOException {
		if (phrase.getWordCount() == 1) {
			return getAppearanceCount(phrase.getText());
		} else {
			return getAppearanceCount(phrase.getWords());
		}
	}

	private int getAppearanceCount(String word) {
		checkIfOpen();

		if (content == null) {
			return 0;
		}

		DBKey key = db.getKey(word);
		if (key == null) {
			return 0;
		}
		return key.getCount();
	}

	private int getAppearanceCount(final List<String> words) throws IOException {
		checkIfOpen();

		if (content == null) {
			return 0;
		}

		if (words.isEmpty()) {
			return 0;
		}

		int total = 0;

		int ks = words.size();
		int[] lefts = new int[ks];
		InputStream[] iss = new InputStream[ks];

		for (int i = 0; i < ks; i++) {
			DBKey key = db.getKey(words.get(i));
			if (key == null) {
				return 0;
			}

			// Each entry is 8 bytes, so 40 bytes means 5 sentences.
			lefts[i] = key.getLength() / 8;
			if (lefts[i] == 0) {
				return 0;
			}

			iss[i] = new ByteArrayInputStream(reader.read(key.getStart(), key.getLength()));
		}

		int[] starts = new int[ks];
		int[] lens = new int[ks];
		// With -1, every cursor is below sentenceStart 0, so each list reads its first entry on
		// the first pass.
		Arrays.fill(starts, -1);

		final List<String> wordsSentance = new ArrayList<String>();

		int sentenceStart = 0;
		// Merge join, which needs each word's entries in increasing start order. Example: A has
		// starts 10 and 50, B has 50. A reads 10, so sentenceStart becomes 10 and the loop
		// restarts. B reads 50, so sentenceStart becomes 50. A reads 50, and all cursors now
		// agree. The method returns as soon as any list is exhausted while still behind.
		L1: while (true) {
			for (int i = 0; i < ks; i++) {
				while (starts[i] < sentenceStart) {
					if (lefts[i] == 0) {
						return total;
					}
					starts[i] = readInt(iss[i]);
					lens[i] = readInt(iss[i]);
					lefts[i]--;
					if (starts[i] > sentenceStart) {
						sentenceStart = starts[i];
						continue L1;
					}
				}
			}

			SimpleTextParser parser = new SimpleTextParser() {
				@Override
				public void processWord(char[] buff, int start, int length) {
					String w = new String(buff, start, length).toLowerCase();
					wordsSentance.add(w);
				}
			};

			// All cursors share this start, so the first word's length describes the same
			// sentence.
			parser.parse(this.content.getText(starts[0], lens[0]).toCharArray());

			total += getAppearances(wordsSentance, words);
			wordsSentance.clear();

			// Stepping one past the matched start makes every cursor read its next entry.
			sentenceStart++;
		}
	}

	/**
	 * Counts non-overlapping matches of the word sequence. For sentence "a a a" and phrase "a a",
	 * howMany is 1; the match at 0 moves p past it, giving 1. A sentence shorter than the phrase
	 * makes howMany negative and returns 0.
	 */
	private int getAppearances(List<String> wordsSentence, List<String> words) {
		int r = 0;

		int p = 0;
		int ks = words.size();
		int howMany = wordsSentence.size() - ks;

		for (; p <= howMany; p++) {
			boolean match = true;
			for (int i = 0; i < ks; i++) {
				String word = wordsSentence.get(p + i);
				if (!word.equals(words.get(i))) {
					match = false;
					break;
				}

			}
			if (match) {
				r++;
				p += ks - 1;
			}
		}

		return r;
	}

	/**
	 * Loads nothing until the words index exists. On IOException it prints the trace and leaves
	 * content null, so queries return empty results and the next call tries again.
	 */
	private void checkIfOpen() {
		if (content == null) {
			if (contentProvider.isWordsParsed()) {
				try {
					this.content = contentProvider.getContent();
					db = new DB(contentProvider.getWordsIndexInputStream(), contentProvider.getWordsIndexInputStreamSize());
					reader = contentProvider.getWordsDb();
				} catch (IOException e) {
					e.printStackTrace();
					// Unset, so the next query loads again instead of using a missing index.
					this.content = null;
				}
			}
		}
	}

	private List<TextContent> getAppearances(final List<String> words) throws IOException {
		checkIfOpen();

		if (this.content == null) {
			return Collections.emptyList();
		}

		if (words.isEmpty()) {
			return Collections.emptyList();
		}

		int ks = words.size();
		int[] lefts = new int[ks];
		InputStream[] iss = new InputStream[ks];

		for (int i = 0; i < ks; i++) {
			DBKey key = db.getKey(words.get(i));
			if (key == null) {
				return Collections.emptyList();
			}

			lefts[i] = key.getLength() / 8;
			if (lefts[i] == 0) {
				return Collections.emptyList();
			}

			iss[i] = new ByteArrayInputStream(reader.read(key.getStart(), key.getLength()));
		}

		int[] starts = new int[ks];
		int[] lens = new int[ks];
		Arrays.fill(starts, -1);

		final List<String> wordsSentance = new ArrayList<String>();

		List<TextContent> r = new ArrayList<TextContent>(0);

		int sentenceStart = 0;
		L1: while (true) {
			for (int i = 0; i < ks; i++) {
				while (starts[i] < sentenceStart) {
					if (lefts[i] == 0) {
						return r;
					}
					starts[i] = readInt(iss[i]);
					lens[i] = readInt(iss[i]);
					lefts[i]--;
					if (starts[i] > sentenceStart) {
						sentenceStart = starts[i];
						continue L1;
					}
				}
			}

			SimpleTextParser parser = new SimpleTextParser() {
				@Override
				public void processWord(char[] buff, int start, int length) {
					String w = new String(buff, start, length).toLowerCase();
					wordsSentance.add(w);
				}
			};

			// The sentence span comes from the first word's entry, which the merge has aligned
			// with the others.
			TextContent sentence = new TextContent();
			sentence.setStart(starts[0]);
			sentence.setLength(lens[0]);
			sentence.setContent(this.content);

			parser.parse(sentence.getText().toCharArray());
			int c = getAppearances(wordsSentance, words);
			if (c > 0) {
				r.add(sentence);
			}
			wordsSentance.clear();

			sentenceStart++;
		}
	}

	private List<TextContent> getAppearances(String word) throws IOException {
		checkIfOpen();

		if (this.content == null) {
			return Collections.emptyList();
		}

		DBKey key = db.getKey(word);
		if (key == null) {
			return Collections.emptyList();
		}
		// Example: a 2000-byte range holds 250 entries, but only the first 120 are returned.
		int q = key.getLength() / 8;
		q = Math.min(q, MAX_SENTENCES_TO_RETURN);
		List<TextContent> r = new ArrayList<TextContent>(q);
		ByteArrayInputStream is = new ByteArrayInputStream(reader.read(key.getStart(), key.getLength()));

		while (true) {
			if (q <= 0) {
				break;
			}
			q--;
			TextContent sentence = new TextContent();
			sentence.setStart(readInt(is));
			sentence.setLength(readInt(is));

			r.add(sentence);
			sentence.setContent(this.content);
		}

		return r;
	}

	/**
	 * Big-endian decoding that mirrors SentenceParser.writeInt.
	 */
	private int readInt(InputStream in) throws IOException {
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	}

	@Override
	public void close() throws IOException {
		// Only the reader holds a resource to release; db and content stay set.
		if (reader != null) {
			reader.close();
		}
	}

	/**
	 * Builds the index only when absent. SentenceParser marks the provider as words-parsed when
	 * done, so later calls skip the scan.
	 */
	public void scanBookIfNeeded() throws IOException {
		if (!contentProvider.isWordsParsed()) {
			SentenceParser parser = new SentenceParser();
			parser.scanForSentences(contentProvider);
		}
	}

	public ContentProvider getContentProvider() {
		return contentProvider;
	}
}
