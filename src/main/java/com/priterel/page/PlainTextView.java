/*
 * Shows a chapter's title and the text of each paragraph, each followed by a blank line.
 */
package com.priterel.page;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.priterel.book.Chapter;
import com.priterel.book.TextContent;

/**
 * Shows a chapter as plain text: its title, then each paragraph.
 */
public class PlainTextView extends TextView {

	public PlainTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setText(Chapter chapter) {
		StringBuilder sb = new StringBuilder();
		if (chapter.getTitle() != null) {
			sb.append(chapter.getTitle()).append("\n\n");
		}
		// Each paragraph's getText reads from its content, so a paragraph without content throws
		// NullPointerException.
		for (TextContent paragraph : chapter.getParagraphs()) {
			sb.append(paragraph.getText()).append("\n\n");
		}
		// trim drops the trailing blank line, along with any whitespace at the start of the title.
		setText(sb.toString().trim());
	}
}
