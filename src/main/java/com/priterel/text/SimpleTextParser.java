/*
 * Splits a char array into words and passes each word's start offset and length to the subclass's
 * processWord, in text order, with the last run flushed after the loop. A word is a run of Unicode
 * identifier characters or apostrophes.
 */
package com.priterel.text;

public abstract class SimpleTextParser implements TextParser {

	public static boolean isTextPart(char c) {
		boolean result;
		// The apostrophe counts as part of a word, so "don't" stays one word; the int overload
		// does not make this exception.
		if (c != '\'') {
			result = Character.isUnicodeIdentifierPart(c);
		} else {
			result = true;
		}
		return result;
	}

	public static boolean isTextPart(int code) {
		return Character.isUnicodeIdentifierPart(code);
	}

	@Override
	public void parse(char[] textAsychars) {
		boolean start = true;
		int startIndex = 0;
		int wordLength = 0;

		int charsLength = textAsychars.length;
		for (int i = 0; i < charsLength; i++) {
			char c = textAsychars[i];
			// The count may reach MAX_WORD_LENGTH + 1 before this check fails, so with a cap of 40
			// a 100-char run arrives as pieces of 41, 41 and 18.
			if (isTextPart(c) && wordLength <= MAX_WORD_LENGTH) {
				if (start) {
					startIndex = i;
					start = false;
				}
				wordLength++;
				continue;
			}
			if (wordLength > 0) {
				processWord(textAsychars, startIndex, wordLength);
				wordLength = 0;
				start = true;
				// A char past the cap starts the next word.
				if (isTextPart(c))
					i--;
			}
		}
		if (wordLength > 0) {
			processWord(textAsychars, startIndex, wordLength);
		}
	}

	public abstract void processWord(char[] chars, int startIndex, int length);
}
