// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineDataSet (not served
// anywhere); only the setters ProgressActivity calls, and getters LineChart reads.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/**
 * One line: its entries, legend label, colour, and whether circles (with holes) mark the points.
 */
public class LineDataSet {
	private final List<Entry> yVals;
	private final String label;
	private int color = Color.rgb(140, 234, 255);
	private boolean drawCircles = true;
	private boolean drawCircleHole = true;

	public LineDataSet(List<Entry> yVals, String label) {
		this.yVals = yVals;
		this.label = label;
	}

	public List<Entry> getYVals() {
		return yVals;
	}

	public String getLabel() {
		return label;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isDrawCirclesEnabled() {
		return drawCircles;
	}

	public void setDrawCircles(boolean enabled) {
		this.drawCircles = enabled;
	}

	public boolean isDrawCircleHoleEnabled() {
		return drawCircleHole;
	}

	public void setDrawCircleHole(boolean enabled) {
		this.drawCircleHole = enabled;
	}
}
