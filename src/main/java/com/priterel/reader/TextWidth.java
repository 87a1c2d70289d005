/*
 * Measures rendered widths of a minimum space and a text range.
 */
package com.priterel.reader;

public interface TextWidth {
	float getMinSpaceWidth(); 
	float getWidth(char[] text, int start, int count);
}
