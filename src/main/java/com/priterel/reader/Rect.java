package com.priterel.reader;

/**
 * A rectangle in float coordinates.
 */
public class Rect {
	public float left, top, right, bottom;

	public void offset(float dx, float dy) {
		left += dx;
		right += dx;
		top += dy;
		bottom += dy;
	}
}
