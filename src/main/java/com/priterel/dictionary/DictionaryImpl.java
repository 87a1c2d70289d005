/*
 * Keeps phrases in memory keyed by their text, with a second index of multi-word phrases by first
 * word. Lookups lowercase and normalize the text first. add and remove log each change through a
 * DictionaryWriter under a lock shared by all instances, while load replays a log into the maps
 * without writing. A top list of UNKNOWN phrases is built from appearance data, and a second list
 * built with size 300 refills it. setWriter must be called before add or remove.
 */
package com.priterel.dictionary;

import com.priterel.book.ContentProvider;
import com.priterel.book.TextContent;
import com.priterel.db.BooksWordAppearance;
import com.priterel.text.SimpleTextParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DictionaryImpl implements Dictionary, DictionaryReaderCallback, Closeable {

	/**
	 * Static, so add and remove calls on any instance run one at a time.
	 */
	public static final Object GLOBAL_WRITE_LOCK = new Object();

	private Map<String, Phrase> data = new TreeMap<>();
	/**
	 * Multi-word phrases grouped by first word, for matching phrases that start at a given word.
	 */
	private Map<String, List<Phrase>> phrases = new TreeMap<>();
	private DictionaryWriter writer;
	private Top top;
	/**
	 * Built with 300 where top uses topSize; it refills top after a phrase leaves it.
	 */
	private Top topCache;
	private int topSize = 20;
	private BooksWordAppearance appearance;

	public DictionaryImpl() {
		super();
		// The tracker refreshes the top after each added content and marks a phrase as in the top
		// unless topSize is 0. It is assigned before updateTop runs, because updateTop uses it.
		appearance = new BooksWordAppearance() {
			@Override
			public void add(ContentProvider provider) throws IOException {
				super.add(provider);
				updateTop();
			}

			@Override
			public void fillAppearanceInfo(PhraseEx phrase) {
				super.fillAppearanceInfo(phrase);
				if (topSize == 0)
					phrase.setInTop(false);
				else
					phrase.setInTop(top.contains(phrase));
			}
		};
		// data is still empty here, so this only creates empty tops.
		updateTop();
	}

	public BooksWordAppearance getAppearance() {
		return appearance;
	}

	@Override
	public PhraseEx findWordByText(String text) {

		// Always returns a phrase; text that is not stored gives a new Phrase that is not added to
		// the dictionary.
		PhraseEx phraseEx = new PhraseEx(findPhraseByText(text));
		if (appearance != null)
			appearance.fillAppearanceInfo(phraseEx);

		return phraseEx;
	}

	public Phrase findPhraseByText(String text) {
		text = normilize(text.toLowerCase());
		Phrase phrase = data.get(text);
		if (phrase == null)
			phrase = new Phrase(text);
		return phrase;
	}

	@Override
	public List<Phrase> findPhrasesByFirstWord(String words) {
		words = normilize(words.toLowerCase());
		List<Phrase> list = phrases.get(words);
		if (list == null)
			list = Collections.emptyList();
		return list;
	}

	/**
	 * Joins the words reported by SimpleTextParser with single spaces, so spacing differences
	 * don't matter; text with no words gives "".
	 */
	private String normilize(String text) {
		final StringBuilder result = new StringBuilder();
		SimpleTextParser parser = new SimpleTextParser() {
			@Override
			public void processWord(char[] chars, int start, int len) {
				if (result.length() > 0)
					result.append(' ');
				result.append(chars, start, len);
			}
		};
		parser.parse(text.toCharArray());
		return result.toString();
	}

	/**
	 * Each call forms one log block: begin writes a time line, each phrase is logged and then
	 * stored, and end flushes even when a write throws.
	 */
	@Override
	public void add(Phrase... phrase) {
		synchronized (GLOBAL_WRITE_LOCK) {
			try {
				writer.begin();
				for (Phrase ph : phrase) {
					writer.add(ph);
					data.put(ph.getText(), ph);
					if (ph.getWordCount() > 1)
						addLongPhrase(ph);
				}
			} finally {
				writer.end();
			}
		}
	}

	private void addLongPhrase(Phrase ph) {
		String word = ph.getFirstWord();
		List<Phrase> list = phrases.get(word);
		if (list == null) {
			list = new ArrayList<>(1);
			phrases.put(word, list);
		}
		// A new object for a stored phrase replaces the old one, as in data.
		list.remove(ph);
		list.add(ph);
	}

	@Override
	public void remove(Phrase... phrases) {
		synchronized (GLOBAL_WRITE_LOCK) {
			try {
				writer.begin();
				for (Phrase phrase : phrases) {
					writer.remove(phrase);
					data.remove(phrase.getText());
					if (phrase.getWordCount() > 1) {
						String word = phrase.getFirstWord();
						List<Phrase> list = this.phrases.get(word);
						if (list != null) {
							list.remove(phrase);
							if (list.isEmpty())
								this.phrases.remove(word);
						}
					}
				}

			} finally {
				writer.end();
			}
		}
	}

	@Override
	public List<Phrase> getKnows() {
		// Returns a copy, so callers can change it without touching the dictionary.
		return new ArrayList<>(data.values());
	}

	@Override
	public void load(DictionaryReader dictionaryReader) throws IOException {
		dictionaryReader.readAll(this);
	}

	/**
	 * Replays one log record into the maps without writing to the log.
	 */
	@Override
	public void readed(Phrase phrase, boolean added) {
		if (added) {
			data.put(phrase.getText(), phrase);
			if (phrase.getWordCount() > 1)
				addLongPhrase(phrase);
		} else {
			data.remove(phrase.getText());
			if (phrase.getWordCount() > 1) {
				List<Phrase> list = phrases.get(phrase.getFirstWord());
				if (list != null)
					list.remove(phrase);
			}
		}
	}

	@Override
	public List<TextContent> getSentences(Phrase phrase) throws IOException {
		return appearance == null ? Collections.<TextContent> emptyList() : appearance.getAppearances(phrase);
	}

	public DictionaryWriter getWriter() {
		return writer;
	}

	public void setWriter(DictionaryWriter writer) {
		this.writer = writer;
	}

	/**
	 * Zero turns the top off and leaves the existing top lists as they are. If topCache holds more
	 * than val phrases, a new top is refilled from it; otherwise the tops are rebuilt from data.
	 */
	@Override
	public void setTopSize(int val) {
		topSize = val;
		if (val != 0) {
			if (topCache.realSize() > val) {
				top = new Top(val);
				for (PhraseEx phraseEx : topCache.getPhrases())
					top.add(phraseEx);
			} else {
				updateTop();
			}
		}
	}

	/**
	 * Rebuilds both lists from every UNKNOWN phrase in data, filling in appearance info for each;
	 * does nothing when topSize is 0.
	 */
	private void updateTop() {
		if (topSize != 0) {
			top = new Top(topSize);
			topCache = new Top(300);
			for (Phrase ph : data.values()) {
				if (!ph.getStatus().equals(Status.UNKNOWN))
					continue;
				PhraseEx phraseEx = new PhraseEx(ph);
				appearance.fillAppearanceInfo(phraseEx);
				top.add(phraseEx);
				topCache.add(phraseEx);
			}
		}
	}

	@Override
	public void updateTop(PhraseEx phraseEx) {
		if (phraseEx.getStatus().equals(Status.UNKNOWN)) {
			top.add(phraseEx);
			topCache.add(phraseEx);
		} else if (phraseEx.getStatus().equals(Status.KNOWN)) {
			top.remove(phraseEx);
			topCache.remove(phraseEx);
			if (top.realSize() < topSize) {
				for (PhraseEx ex : topCache.getPhrases()) {
					top.add(ex);
					if (top.realSize() >= topSize) {
						break;
					}
				}
			}
			// For example, with topSize 20 and only 15 phrases after the refill, a full rebuild
			// from data runs.
			if (top.realSize() < topSize) {
				updateTop();
			}
		}
		phraseEx.setInTop(topSize != 0 && top.contains(phraseEx));
	}

	@Override
	public void close() throws IOException {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	@Override
	public void importWords(File file) throws IOException {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			while (true) {
				String line = br.readLine();
				if (line == null)
					break;
				Phrase phrase = findPhraseByText(line);
				if (phrase.getStatus() != Status.UNKNOWN)
					add(new Phrase(phrase.getText(), Status.UNKNOWN));
			}
		} finally {
			if (br != null)
				br.close();
		}
	}
}
