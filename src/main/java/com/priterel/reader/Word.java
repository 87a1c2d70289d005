package com.priterel.reader;

import com.priterel.dictionary.PhraseEx;

/**
 * tokenLength covers only the token. fullLength and fullWidth also include adjacent
 * punctuation. fillLine sets x, y and offsets rect.
 */
public class Word {
	public char[] text;
	public String lcWord;
	public float fullWidth, x, y;
	public int start;
	public int tokenLength;
	public int fullLength;
	public Rect rect;
	public PhraseEx phrase;
}
