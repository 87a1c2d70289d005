package com.priterel.page;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.priterel.SettingsConstants;
import com.priterel.dictionary.Status;
import com.priterel.pages.Page;
import com.priterel.reader.PageTextView;
import com.priterel.reader.TextWidth;
import com.priterel.reader.Word;
import com.priterel.tools.ObjectsFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Draws a page of the book: each word in the foreground colour on a background that shows its
 * phrase's state, the selection, the chapter title above and the page number below.
 */
public class PageView extends View {
	private static final int SELECTION_COLOR = 0xFF90CAF9;
	private ArrayList<Word> words;
	private Runnable loadPage;
	private PageTextView pageTextView;
	private Page page;
	private TextWidth textWidth;
	private float lineHeight;
	private float lineWidth;
	private boolean split;
	private int pageNumber;
	private int pageCount;
	private String chapterTitle;
	private int pageHeight;
	private int foreground = Color.BLACK;
	private int unknownColor;
	private int topColor;
	private int newColor;
	/**
	 * Indexes in words of the first and last selected word, -1 when nothing is selected.
	 */
	private int selectionFirst = -1;
	private int selectionLast = -1;
	private Paint backgroundPaint = new Paint();

	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateLookFromSettings();
	}

	/**
	 * The runnable is posted whenever the view gets a new size, the first time included.
	 */
	public void setLoadPage(Runnable loadPage) {
		this.loadPage = loadPage;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0 && loadPage != null)
			post(loadPage);
	}

	/**
	 * pageNumber is one-based.
	 */
	public void setText(Page page, TextWidth textWidth, float lineHeight, float lineWidth, boolean split, int pageNumber, int pageCount, String chapterTitle, int height, int width) {
		this.page = page;
		this.textWidth = textWidth;
		this.lineHeight = lineHeight;
		this.lineWidth = lineWidth;
		this.split = split;
		this.pageNumber = pageNumber;
		this.pageCount = pageCount;
		this.chapterTitle = chapterTitle;
		this.pageHeight = height;
		layoutWords();
	}

	private void layoutWords() {
		pageTextView = new PageTextView(ObjectsFactory.getDefaultDatabase(getContext())) {
			@Override
			public float getLineHeight() {
				return lineHeight;
			}

			@Override
			public float getLineWidth() {
				return lineWidth;
			}

			@Override
			public TextWidth getTextWidth() {
				return textWidth;
			}

			@Override
			public boolean isSplitPages() {
				return split;
			}
		};
		pageTextView.setPage(page);
		words = pageTextView.getWords();
		clearSelection();
	}

	public ArrayList<Word> getWords() {
		return words;
	}

	public void setWords(ArrayList<Word> words) {
		this.words = words;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Words dropped with setWords(null) are laid out again from the page.
		if (words == null && page != null)
			layoutWords();
		if (words == null || !(textWidth instanceof TextWidthImpl))
			return;
		TextPaint paint = new TextPaint(((TextWidthImpl) textWidth).getPaint());
		paint.setColor(foreground);
		for (int i = 0; i < words.size(); i++) {
			Word word = words.get(i);
			int color = getWordBackground(i, word);
			if (color != 0) {
				backgroundPaint.setColor(color);
				canvas.drawRect(word.rect.left, word.rect.top, word.rect.right, word.rect.bottom, backgroundPaint);
			}
			canvas.drawText(word.text, word.start, word.fullLength, word.x, word.y, paint);
		}
		TextPaint small = new TextPaint(paint);
		small.setTextSize(paint.getTextSize() * 0.6f);
		small.setAlpha(160);
		if (chapterTitle != null)
			canvas.drawText(chapterTitle, lineWidth * 0.02f, lineHeight * 0.7f, small);
		small.setTextAlign(Paint.Align.CENTER);
		float y = pageHeight - lineHeight * 0.4f;
		if (split) {
			canvas.drawText(Integer.toString(pageNumber * 2 - 1), lineWidth * 0.25f, y, small);
			canvas.drawText(Integer.toString(pageNumber * 2), lineWidth * 0.75f, y, small);
		} else {
			canvas.drawText(pageNumber + " / " + pageCount, lineWidth * 0.5f, y, small);
		}
	}

	/**
	 * The selection, else a word in the top list, an unknown word, a new word; 0 draws none.
	 */
	private int getWordBackground(int index, Word word) {
		if (index >= selectionFirst && index <= selectionLast)
			return SELECTION_COLOR;
		if (word.phrase == null)
			return 0;
		if (word.phrase.isInTop())
			return topColor;
		if (word.phrase.getStatus() == Status.UNKNOWN)
			return unknownColor;
		if (word.phrase.isNew())
			return newColor;
		return 0;
	}

	/**
	 * Selects the words from the one under (x1, y1) to the one under (x2, y2), in view
	 * coordinates; null, and no change, when a point is on no word.
	 */
	public TextOnScreen select(float x1, float y1, float x2, float y2, int sx, int sy) {
		int first = findWord(x1, y1);
		int last = findWord(x2, y2);
		if (first < 0 || last < 0)
			return null;
		if (first > last) {
			int tmp = first;
			first = last;
			last = tmp;
		}
		selectionFirst = first;
		selectionLast = last;
		Word firstWord = words.get(first);
		Word lastWord = words.get(last);
		TextOnScreen text = new TextOnScreen();
		text.text = new String(firstWord.text, firstWord.start,
				lastWord.start + lastWord.fullLength - firstWord.start);
		return text;
	}

	private int findWord(float x, float y) {
		if (words == null)
			return -1;
		for (int i = 0; i < words.size(); i++) {
			Word word = words.get(i);
			if (x >= word.rect.left && x <= word.rect.right && y >= word.rect.top && y <= word.rect.bottom)
				return i;
		}
		return -1;
	}

	/**
	 * Toggles the state of the text's phrase; the page's words follow.
	 */
	public void markWord(String text) {
		if (pageTextView != null)
			pageTextView.getTextSource().mark(text);
	}

	/**
	 * Every new word of the page becomes known.
	 */
	public void markAsReaded() {
		if (words == null)
			return;
		Set<String> newWords = new LinkedHashSet<String>();
		for (Word word : words) {
			if (word.phrase != null && word.phrase.isNew())
				newWords.add(word.lcWord);
		}
		pageTextView.getTextSource().mark(newWords.toArray(new String[newWords.size()]), Status.KNOWN);
	}

	public void clearSelection() {
		selectionFirst = -1;
		selectionLast = -1;
	}

	public void setForegroundColor(int color) {
		foreground = color;
	}

	/**
	 * Reads the reader_* colours; the defaults hold while they are unset.
	 */
	public void updateLookFromSettings() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		foreground = preferences.getInt(SettingsConstants.READER_FK_COLOR, Color.BLACK);
		setBackgroundColor(preferences.getInt(SettingsConstants.READER_BK_COLOR, Color.WHITE));
		unknownColor = preferences.getInt(SettingsConstants.READER_BK_UNKNOWN_WORDS_COLOR, 0xFFFFCDD2);
		topColor = preferences.getInt(SettingsConstants.READER_BK_TOP_COLOR, 0xFFFFAB91);
		newColor = preferences.getInt(SettingsConstants.READER_BK_NEW_WORDS_COLOR, 0xFFFFF3C4);
		invalidate();
	}
}
