/*
 * Gives every TextProcessor callback an empty body, so subclasses override only the ones they
 * need.
 */
package com.priterel.pages;

public abstract class AbstractTextProcessor implements TextProcessor {
	
	@Override
	public void got(TextWithProperties textProperties) {
	}
	
	@Override
	public void updated(TextWithProperties textProperties) {
	}
	
	@Override
	public void end() {
	}
}
