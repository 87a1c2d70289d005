package com.priterel.text;

import com.priterel.dictionary.Dictionary;
import com.priterel.dictionary.Phrase;
import com.priterel.dictionary.PhraseEx;
import com.priterel.dictionary.Status;
import com.priterel.pages.AbstractTextSource;
import com.priterel.pages.TextProcessor;

import java.util.List;

/**
 * A text whose words are looked up in a dictionary.
 */
public class SimpleTextSource extends AbstractTextSource {
	private final char[] text;
	private final Dictionary dictionary;

	public SimpleTextSource(String text, Dictionary dictionary) {
		this.text = text.toCharArray();
		this.dictionary = dictionary;
	}

	public char[] getText() {
		return text;
	}

	@Override
	public void mark(PhraseEx phrase, String word, Status status) {
	}

	@Override
	public void process(TextProcessor processor) {
		processor.end();
	}

	@Override
	public Dictionary getDictionary() {
		return dictionary;
	}

	@Override
	public List<Phrase> getKnownWords(Status mark) {
		return null;
	}

	@Override
	protected void notifyUpdate(PhraseEx phrase, String word) {
	}
}
