/*
 * Splits a char array into words at Unicode space characters, so punctuation and symbols stay
 * inside words, and passes each word's offset and length to processWord, with runs capped as the
 * count passes MAX_WORD_LENGTH.
 */
package com.priterel.text;

abstract public class SimpleTextWithSymbolsParser implements TextParser {

	@Override
	public void parse(char[] textAsychar) {
		boolean start = true;
		int startIndex = 0;
		int wordLength = 0;

		int charsLength = textAsychar.length;
		for (int i = 0; i < charsLength; i++) {
			char c = textAsychar[i];
			// Only Character.isSpaceChar separators end a word; tab and newline are control
			// characters rather than space chars, so they stay inside words.
			if (!Character.isSpaceChar(c) && wordLength <= MAX_WORD_LENGTH) {
				if (start) {
					startIndex = i;
					start = false;
				}
				wordLength++;
				continue;
			}
			if (wordLength > 0) {
				processWord(textAsychar, startIndex, wordLength);
				wordLength = 0;
				start = true;
				// A char past the cap starts the next word.
				if (!Character.isSpaceChar(c))
					i--;
			}
		}
		if (wordLength > 0) {
			processWord(textAsychar, startIndex, wordLength);
		}
	}

	public abstract void processWord(char[] chars, int startIndex, int length);
}
