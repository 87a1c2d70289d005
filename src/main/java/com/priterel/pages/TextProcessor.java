/*
 * Receives text pieces with their properties, updates to them, and an end signal.
 */
package com.priterel.pages;

public interface TextProcessor {
	
	void got(TextWithProperties textProperties);

	void updated(TextWithProperties textProperties);
	
	void end();

}
