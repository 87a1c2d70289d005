package com.priterel.tools;

import android.content.Context;

import com.priterel.fast.FastDictionary;

import java.io.IOException;
import java.util.Locale;

/**
 * Quick translation of a word from the default fast dictionary, trying its normal form when the
 * word itself is missing.
 */
public class FastTranslator {
	private FastDictionary dictionary;

	/**
	 * The meaning, or null when no dictionary has the word or it cannot be read.
	 */
	public String getMeaning(Context context, String word) {
		try {
			dictionary = ObjectsFactory.getDefaultFastDictionary(context);
			if (dictionary == null) {
				return null;
			}
			String lc = word.toLowerCase(Locale.ENGLISH);
			String meaning = dictionary.getTranslation(lc);
			if (meaning == null && ObjectsFactory.getWordForms() != null) {
				String normal = ObjectsFactory.getWordForms().getNormalForm(lc);
				if (normal != null && !normal.equals(lc)) {
					meaning = dictionary.getTranslation(normal);
				}
			}
			return meaning;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void close() {
		dictionary = null;
	}
}
