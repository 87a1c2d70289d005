package com.priterel.page;

/**
 * The text of a selection on the page.
 */
public class TextOnScreen {
	public String text;
}
