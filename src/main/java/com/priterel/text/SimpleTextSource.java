package com.priterel.text;

import com.priterel.dictionary.Dictionary;
import com.priterel.dictionary.Phrase;
import com.priterel.dictionary.PhraseEx;
import com.priterel.dictionary.Status;
import com.priterel.pages.AbstractTextSource;
import com.priterel.pages.TextProcessor;
import com.priterel.pages.TextWithProperties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A text whose words are looked up in a dictionary. The processor of the last process call is
 * told of every change a mark makes.
 */
public class SimpleTextSource extends AbstractTextSource {
	private final char[] text;
	private final Dictionary dictionary;
	private TextProcessor processor;

	public SimpleTextSource(String text, Dictionary dictionary) {
		this.text = text.toCharArray();
		this.dictionary = dictionary;
	}

	public char[] getText() {
		return text;
	}

	/**
	 * The phrase takes the status, the dictionary stores it (and logs it), and the processor hears
	 * of it.
	 */
	@Override
	public void mark(PhraseEx phrase, String word, Status status) {
		phrase.setStatus(status);
		dictionary.add(new Phrase(phrase.getText(), status));
		notifyUpdate(phrase, word);
	}

	/**
	 * Tells got for each word with its phrase, then updated for each phrase of several words that
	 * the text holds, then end.
	 */
	@Override
	public void process(TextProcessor processor) {
		this.processor = processor;
		final List<String> words = new ArrayList<String>();
		SimpleTextParser parser = new SimpleTextParser() {
			@Override
			public void processWord(char[] chars, int startIndex, int length) {
				String word = new String(chars, startIndex, length);
				PhraseEx phrase = dictionary.findWordByText(word);
				words.add(word.toLowerCase(Locale.getDefault()));
				SimpleTextSource.this.processor.got(new TextWithProperties(word, phrase));
			}
		};
		parser.parse(text);
		Set<String> firstWords = new HashSet<String>();
		Set<Phrase> found = new HashSet<Phrase>();
		for (int i = 0; i < words.size(); i++) {
			if (!firstWords.add(words.get(i)))
				continue;
			for (Phrase phrase : dictionary.findPhrasesByFirstWord(words.get(i))) {
				if (found.contains(phrase) || !contains(words, phrase.getWords()))
					continue;
				found.add(phrase);
				PhraseEx phraseEx = dictionary.findWordByText(phrase.getText());
				processor.updated(new TextWithProperties(phrase.getText(), phraseEx));
			}
		}
		processor.end();
	}

	private boolean contains(List<String> words, List<String> phrase) {
		for (int i = 0; i + phrase.size() <= words.size(); i++) {
			if (words.subList(i, i + phrase.size()).equals(phrase))
				return true;
		}
		return false;
	}

	@Override
	public Dictionary getDictionary() {
		return dictionary;
	}

	/**
	 * The words of the text that have the status in the dictionary, each once.
	 */
	@Override
	public List<Phrase> getKnownWords(final Status mark) {
		final List<Phrase> result = new ArrayList<Phrase>();
		SimpleTextParser parser = new SimpleTextParser() {
			@Override
			public void processWord(char[] chars, int startIndex, int length) {
				PhraseEx phrase = dictionary.findWordByText(new String(chars, startIndex, length));
				if (phrase.getStatus() == mark && !result.contains(phrase))
					result.add(phrase);
			}
		};
		parser.parse(text);
		return result;
	}

	@Override
	protected void notifyUpdate(PhraseEx phrase, String word) {
		if (processor != null)
			processor.updated(new TextWithProperties(word, phrase));
	}
}
