package com.priterel.pages;

import com.priterel.dictionary.PhraseEx;

/**
 * A word of a text with the dictionary phrase it belongs to.
 */
public class TextWithProperties {
	private final String text;
	private final PhraseEx phrase;

	public TextWithProperties(String text, PhraseEx phrase) {
		this.text = text;
		this.phrase = phrase;
	}

	public String getText() {
		return text;
	}

	public PhraseEx getPhrase() {
		return phrase;
	}
}
