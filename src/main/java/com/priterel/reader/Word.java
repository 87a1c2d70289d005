package com.priterel.reader;

import com.priterel.dictionary.PhraseEx;

/**
 * length1 covers only the token. length2 and width2 also include adjacent punctuation. fillLine
 * sets x, y and offsets rect.
 */
public class Word {
	public char[] text;
	public String lcWord;
	public float width2, x, y;
	public int start;
	public int length1;
	public int length2;
	public Rect rect;
	public PhraseEx phrase;
}
