/*
 * Reads the change log that DictionaryWriter writes. A "d<time>" line starts a block, and "+" and
 * "-" lines carry an added or a removed phrase. An empty line or the end of the stream stops
 * reading.
 */
package com.priterel.dictionary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class DictionaryReader {

	private BufferedReader reader;

	public DictionaryReader(Reader reader) {
		super();
		this.reader = new BufferedReader(reader);
	}

	/**
	 * Skips time lines and lines with any other prefix, and passes every phrase record to the
	 * callback.
	 */
	public void readAll(DictionaryReaderCallback callback) throws IOException {
		while (true) {
			String line = reader.readLine();
			if (line == null || line.length() == 0)
				break;
			if (line.startsWith("+"))
				callback.readed(parsePhrase(line), true);
			else if (line.startsWith("-"))
				callback.readed(parsePhrase(line), false);
		}
	}

	/**
	 * Passes records to the callback up to the next time line and returns that line's value, or -1
	 * when the log ends. Repeated calls walk the log one block at a time.
	 */
	public long readToTime(DictionaryReaderCallback callback) throws IOException {
		while (true) {
			String line = reader.readLine();
			if (line == null || line.length() == 0)
				return -1;

			if (line.startsWith("d")) {
				return Long.parseLong(line.substring(1));
			} else if (line.startsWith("+"))
				callback.readed(parsePhrase(line), true);
			else if (line.startsWith("-"))
				callback.readed(parsePhrase(line), false);
		}
	}

	/**
	 * The layout is the prefix, a status ordinal digit, "|", then the escaped text; for example
	 * "+1|a\tb" gives ordinal 1 and the text a, tab, b. Only single-digit ordinals fit.
	 */
	private Phrase parsePhrase(String line) {
		Phrase phrase = new Phrase();
		phrase.setStatus(Status.values()[line.charAt(1) - '0']);
		int start = 3;
		StringBuilder sb = new StringBuilder();
		int len = line.length();
		for (int i = start; i < len; i++) {
			char c = line.charAt(i);
			if (c == '\\') {
				// An escape letter that isn't listed is dropped.
				c = line.charAt(++i);
				if (c == 'n')
					sb.append('\n');
				else if (c == 't')
					sb.append('\t');
				else if (c == '\\')
					sb.append('\\');
				else if (c == 'r')
					sb.append('\r');
			} else {
				sb.append(c);
			}
		}
		phrase.setText(sb.toString());
		return phrase;
	}

	public void close() throws IOException {
		reader.close();
	}

}
