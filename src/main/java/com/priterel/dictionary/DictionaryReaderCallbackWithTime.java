/*
 * Extends the record callback with a time notice and an end notice.
 */
package com.priterel.dictionary;

public interface DictionaryReaderCallbackWithTime extends DictionaryReaderCallback {
	void since(long since);

	void eof();
}
