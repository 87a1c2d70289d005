/*
 * Receives each phrase record read from the log and whether it was added.
 */
package com.priterel.dictionary;

public interface DictionaryReaderCallback {

	void readed(Phrase phrase, boolean added);

}
