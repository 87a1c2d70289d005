package com.priterel.book;

/**
 * 
 * Interface for object returning page content.
 * 
 */
public interface BookTextContent {

	/**
	 * Total length of book
	 */
	int getLength();

	/**
	 * 
	 * Return page content text starting from pos and length
	 * 
	 * @param pos
	 *            from position
	 * @param length
	 *            length of text
	 * @return found text
	 */
	String getText(int pos, int length);

}
