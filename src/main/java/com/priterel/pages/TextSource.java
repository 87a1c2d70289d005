/*
 * Text that can be walked with a TextProcessor. Its words or phrases can be marked with a Status
 * in a backing dictionary, and getKnownWords lists the phrases that carry a given mark.
 */
package com.priterel.pages;

import com.priterel.dictionary.Dictionary;
import com.priterel.dictionary.Phrase;
import com.priterel.dictionary.PhraseEx;
import com.priterel.dictionary.Status;

import java.util.List;

public interface TextSource {
	
	void mark(String text);

	void mark(String text, Status status);

	void mark(String[] text, Status status);

	void mark(PhraseEx phrase, String word, Status status);

	void process(TextProcessor processor);

	Dictionary getDictionary();

	List<Phrase> getKnownWords(Status mark);

}
