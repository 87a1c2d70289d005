// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineData (not served anywhere).
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * The x labels and the lines drawn over them.
 */
public class LineData {
	private final List<String> xVals;
	private final List<LineDataSet> dataSets;

	public LineData(List<String> xVals, List<LineDataSet> dataSets) {
		this.xVals = xVals;
		this.dataSets = dataSets;
	}

	public List<String> getXVals() {
		return xVals;
	}

	public List<LineDataSet> getDataSets() {
		return dataSets;
	}
}
