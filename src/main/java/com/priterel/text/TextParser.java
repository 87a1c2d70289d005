/*
 * Contract for parsers that split a char array into words of bounded length.
 */
package com.priterel.text;

public interface TextParser {
	int MAX_WORD_LENGTH = 40;

	void parse(char[] text);
}
