/*
 * Contract for a store of phrases with a status, their appearances in texts and a top list of
 * phrases. It is loaded from a DictionaryReader and changed through add, remove and importWords.
 */
package com.priterel.dictionary;

import com.priterel.book.TextContent;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface Dictionary {

	/**
	 * File name and suffix used for word database files.
	 */
	public static final String WORDS_DB = "imported.wdb";
	public static final String EXTENSION = ".wdb";

	public abstract PhraseEx findWordByText(String word);

	public abstract void remove(Phrase... phrases);

	public abstract List<Phrase> getKnows();

	public abstract void load(DictionaryReader reader) throws IOException;

	public abstract List<TextContent> getSentences(Phrase phrase) throws IOException;

	public abstract void add(Phrase... phrase);

	public abstract void setTopSize(int val);

	public abstract void updateTop(PhraseEx phrase);

	public abstract List<Phrase> findPhrasesByFirstWord(String words);

	public abstract void importWords(File file) throws IOException;
}
