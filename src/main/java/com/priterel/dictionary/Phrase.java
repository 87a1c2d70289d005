/*
 * Holds a text and its learning status. Word lists come from splitting the text on single spaces,
 * and equality and hash use the text only, so phrases with different statuses can still be equal.
 */
package com.priterel.dictionary;

import java.util.Arrays;
import java.util.List;

/**
 * A word or several words separated by spaces, with its learning status. Equal by text.
 */
public class Phrase {
	protected Status status;
	protected String text;

	public Phrase() {
	}

	public Phrase(String text) {
		// A phrase made from text alone starts with status NEW.
		this(text, Status.NEW);
	}

	public Phrase(String text, Status status) {
		this.text = text;
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List<String> getWords() {
		// Each single space splits, so "a  b" gives "a", "", "b". A null text throws
		// NullPointerException.
		return Arrays.asList(text.split(" "));
	}

	public int getWordCount() {
		return getWords().size();
	}

	public String getFirstWord() {
		return getWords().get(0);
	}

	public boolean isNew() {
		return status == Status.NEW;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Phrase)) {
			return false;
		}
		String other = ((Phrase) o).text;
		return text == null ? other == null : text.equals(other);
	}

	@Override
	public int hashCode() {
		return text == null ? 0 : text.hashCode();
	}

	@Override
	public String toString() {
		return text;
	}
}
