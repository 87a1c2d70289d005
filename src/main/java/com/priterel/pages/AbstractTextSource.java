/*
 * Builds the marking variants of TextSource on the dictionary from getDictionary and on the
 * four-argument mark, which subclasses supply. The single-text mark toggles: a new or known word
 * becomes unknown, a multi-word phrase is deleted and each of its words is re-announced through
 * notifyUpdate, and any other single word becomes known.
 */
package com.priterel.pages;

import com.priterel.dictionary.Dictionary;
import com.priterel.dictionary.PhraseEx;
import com.priterel.dictionary.Status;

public abstract class AbstractTextSource implements TextSource {
	
	@Override
	public void mark(String text, Status status) {
		PhraseEx phrase = getDictionary().findWordByText(text);
		mark(phrase, text, status);
	}
	
	@Override
	public void mark(String[] text, Status status) {
		for (String word : text) {
			mark(word, status);
		}
	}
	
	@Override
	public void mark(String text) {
		boolean updateTop = false;
		Dictionary dictionary = getDictionary();
		PhraseEx phrase = dictionary.findWordByText(text);
		if (phrase.isNew() || phrase.getStatus().equals(Status.KNOWN)) {
			updateTop = true;
			mark(phrase, text, Status.UNKNOWN);
		} else {
			if (phrase.getWordCount() > 1) {
				dictionary.remove(phrase);
				for (String word : phrase.getWords()) {
					notifyUpdate(dictionary.findWordByText(word), word);
				}
			} else {
				if (phrase.isInTop()) {
					updateTop = true;
				}
				mark(phrase, text, Status.KNOWN);
			}
		}
		// The top list is refreshed for words that just became unknown and for words already in it
		// that became known. A removed phrase never triggers it.
		if (updateTop) {
			dictionary.updateTop(phrase);
		}
	}
	
	protected abstract void notifyUpdate(PhraseEx phrase, String word);
	
}
