/*
 * Adapts a TextPaint to TextWidth, so layout measures with the same paint that getPaint hands out
 * for drawing.
 */
package com.priterel.page;

import android.text.TextPaint;

import com.priterel.reader.TextWidth;

/**
 * Measures text with the reader's paint.
 */
public class TextWidthImpl implements TextWidth {
	private final TextPaint paint;

	public TextWidthImpl(TextPaint paint) {
		this.paint = paint;
	}

	public TextPaint getPaint() {
		return paint;
	}

	@Override
	public float getMinSpaceWidth() {
		// Measures a space with the paint's current settings, so the result changes when the text
		// size changes.
		return paint.measureText(" ");
	}

	@Override
	public float getWidth(char[] text, int start, int count) {
		return paint.measureText(text, start, count);
	}
}
