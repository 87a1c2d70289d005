package com.priterel.tools;

import android.content.Context;

import com.priterel.book.Chapter;
import com.priterel.book.TextContent;
import com.priterel.dictionary.Phrase;

import java.io.IOException;
import java.util.List;

/**
 * Fills a chapter with a phrase's full translation and example sentences: the phrase is the
 * title, the translation from the default fast dictionary (the chosen StarDict one, else a
 * downloaded FAST one) the first paragraph, and the sentences of the library's books that hold
 * the phrase the paragraphs after it.
 */
public class LongTranslationHelper {
	private FastTranslator fastTranslator = new FastTranslator();

	public void getTranslation(Context context, Phrase phrase, Chapter chapter) throws IOException {
		chapter.setTitle(phrase.getText());
		String meaning = fastTranslator.getMeaning(context, phrase.getText());
		if (meaning != null) {
			chapter.addParagraph(meaning);
		}
		List<TextContent> sentences = ObjectsFactory.getDefaultDatabase(context).getSentences(phrase);
		chapter.getParagraphs().addAll(sentences);
	}

	public void close() {
		fastTranslator.close();
	}
}
