package com.priterel.tools;

import android.content.Context;

import com.priterel.book.Chapter;
import com.priterel.dictionary.Phrase;

import java.io.IOException;

/**
 * Fills a chapter with a phrase's full translation and example sentences.
 */
public class LongTranslationHelper {

	public void getTranslation(Context context, Phrase phrase, Chapter chapter) throws IOException {
		chapter.setTitle(phrase.getText());
	}

	public void close() {
	}
}
