package com.priterel.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.priterel.pages.Page;
import com.priterel.reader.TextWidth;
import com.priterel.reader.Word;

import java.util.ArrayList;

/**
 * Draws a page of the book.
 */
public class PageView extends View {
	private ArrayList<Word> words;

	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLoadPage(Runnable loadPage) {
	}

	public void setText(Page page, TextWidth textWidth, float lineHeight, float lineWidth, boolean split, int pageNumber, int pageCount, String chapterTitle, int height, int width) {
	}

	public ArrayList<Word> getWords() {
		return words;
	}

	public void setWords(ArrayList<Word> words) {
		this.words = words;
	}

	public TextOnScreen select(float x1, float y1, float x2, float y2, int sx, int sy) {
		return null;
	}

	public void markWord(String text) {
	}

	public void markAsReaded() {
	}

	public void clearSelection() {
	}

	public void setForegroundColor(int color) {
	}

	public void updateLookFromSettings() {
	}
}
