/*
 * Builds the word index for a book. It streams the content through a sentence splitter, tokenises
 * each sentence and records, for every lowercased word, the start and length of each sentence
 * containing it. Each word's entries are then written to the words database as 8-byte big-endian
 * pairs. A DB of keys holding each word's byte offset, byte length and occurrence count goes to
 * the index stream, and the provider is marked words-parsed last.
 */
package com.priterel.book;

import com.priterel.db.DB;
import com.priterel.db.DBKey;
import com.priterel.pages.impl.SentenceParserImpl;
import com.priterel.text.SimpleTextParser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SentenceParser {

	/**
	 * Maximum length of sentence.
	 */
	public static final int MAX_SENTENCE_LENGTH = 3000;

	private OutputStream out;

	public void scanForSentences(final ContentProvider contentProvider) throws IOException {

		final DB db = new DB();
		final HashMap<DBKey, List<TextContent>> dataToSave = new HashMap<DBKey, List<TextContent>>();

		Reader reader = contentProvider.getContentReader();
		scanForSentences(reader, new SentenceParserCallback() {

			@Override
			public boolean found(StringBuilder sentence, final int sentenceStart, final int length) {
				SimpleTextParser parser = new SimpleTextParser() {
					@Override
					public void processWord(char[] buff, int start, int len) {
						String word = new String(buff, start, len).toLowerCase();

						DBKey key = new DBKey();
						key.setKey(word.toLowerCase());
						List<TextContent> content = dataToSave.get(key);
						if (content == null) {
							content = new ArrayList<TextContent>(0);
							dataToSave.put(key, content);
						}
						// One entry per occurrence, so a repeated word adds identical adjacent
						// entries; content stays null because only offsets are stored.
						content.add(new TextContent(null, sentenceStart, length));
					}

				};
				parser.parse(sentence.toString().toCharArray());
				// Per the callback contract, false asks the scanner not to stop.
				return false;
			}
		});
		reader.close();

		int position = 0;
		out = contentProvider.getWordsDbOutputStream();
		for (Map.Entry<DBKey, List<TextContent>> e : dataToSave.entrySet()) {
			DBKey key = e.getKey();
			// The count includes the duplicate occurrences that are skipped below.
			key.setCount(e.getValue().size());
			key.setStart(position);
			int last = -1;
			for (TextContent tc : e.getValue()) {
				// Duplicates are adjacent because one sentence's words are added together. Entries
				// (0,12), (0,12), (40,9) write 16 bytes with a count of 3.
				if (last != tc.getStart()) {// skip repeated entries with the
											// same start position
					writeInt(tc.getStart());
					writeInt(tc.getLength());
					last = tc.getStart();
					position += 8;
				}
			}
			// Byte length of this word's range, which is later divided by 8 on read.
			key.setLength(position - key.getStart());
			db.addKey(key);
		}

		out.close();

		// The provider is marked words-parsed only after both the database and index are written.
		db.store(contentProvider.getWordsIndexOutputStream());
		contentProvider.wordsParsed();
	}

	/**
	 * Big-endian, most significant byte first, matching BookWordsAppearance.readInt.
	 */
	private void writeInt(int i) throws IOException {
		out.write((i >>> 24) & 0xFF);
		out.write((i >>> 16) & 0xFF);
		out.write((i >>> 8) & 0xFF);
		out.write((i >>> 0) & 0xFF);
	}

	/**
	 * Feeds the reader to the splitter in chunks of up to 8192 chars, then calls finish once the
	 * reader is exhausted.
	 */
	public void scanForSentences(Reader reader, final SentenceParserCallback callback) throws IOException {
		SentenceParserImpl parser = new SentenceParserImpl() {
			@Override
			public boolean found(StringBuilder sentence, int sentenceStart, int sentenceLength) {
				return callback.found(sentence, sentenceStart, sentenceLength);
			}
		};
		char[] buff = new char[8192];
		int count;
		while ((count = reader.read(buff)) > 0) {
			parser.addSenteceText(buff, count);
		}
		parser.finish();
	}
}
