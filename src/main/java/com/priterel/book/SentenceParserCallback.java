package com.priterel.book;

/**
 * 
 * Call back for SentenceParser method when new sentence was found.
 * 
 * 
 */
public interface SentenceParserCallback {
	/**
	 * 
	 * New sentence was found. Sentence content is kept in string builder
	 * 
	 * 
	 * @param sentence
	 *            sentence content kept in string builder
	 * @param sentenceStart
	 *            sentence start position
	 * @param sentenceLength
	 *            sentence length
	 * 
	 * @return stop scanning
	 */
	boolean found(StringBuilder sentence, int sentenceStart, int sentenceLength);
}
