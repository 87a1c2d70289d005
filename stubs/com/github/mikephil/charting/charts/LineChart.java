// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart (not served
// anywhere); only what ProgressActivity calls, plus the constructor layout inflation uses and the
// library's getData() the tests read.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Draws each data set's legend label at the top (wrapped at spaces to the plot's width), a border
 * in the border colour around the plot, each data set's entries as a line in its colour, the x
 * labels under the plot (as many as fit without overlapping) and the description at the bottom
 * right. The y axis runs from the smallest value (or 0, if lower) to the largest.
 */
public class LineChart extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private LineData data;
	private String description = "";
	private int borderColor = Color.LTGRAY;

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
	}

	public void setDescription(String description) {
		this.description = description;
		invalidate();
	}

	public void setData(LineData data) {
		this.data = data;
		invalidate();
	}

	public LineData getData() {
		return data;
	}

	public void setBorderColor(int color) {
		this.borderColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float textSize = paint.getTextSize();
		float widest = 0;
		if (data != null) {
			for (String x : data.getXVals()) {
				widest = Math.max(widest, paint.measureText(x));
			}
		}
		// Leaves room for half of a label centred on the first or last point.
		float inset = Math.max(textSize, widest / 2);
		float left = getPaddingLeft() + inset;
		float right = getWidth() - getPaddingRight() - inset;
		float top = getPaddingTop() + textSize;
		float bottom = getHeight() - getPaddingBottom() - textSize;

		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setColor(Color.DKGRAY);
		canvas.drawText(description, right, bottom, paint);
		bottom -= 2.5f * textSize;

		int count = 0;
		float min = 0;
		float max = 0;
		if (data != null) {
			paint.setTextAlign(Paint.Align.LEFT);
			for (LineDataSet set : data.getDataSets()) {
				paint.setColor(set.getColor());
				String label = set.getLabel();
				while (label.length() > 0) {
					int n = Math.max(1, paint.breakText(label, true, right - left, null));
					if (n < label.length() && label.lastIndexOf(' ', n) > 0) {
						n = label.lastIndexOf(' ', n) + 1;
					}
					top += 1.2f * textSize;
					canvas.drawText(label.substring(0, n).trim(), left, top, paint);
					label = label.substring(n);
				}
				for (Entry e : set.getYVals()) {
					count = Math.max(count, e.getXIndex() + 1);
					min = Math.min(min, e.getVal());
					max = Math.max(max, e.getVal());
				}
			}
			top += textSize;
			count = Math.max(count, data.getXVals().size());
		}
		if (max == min) {
			max = min + 1;
		}

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(density);
		paint.setColor(borderColor);
		canvas.drawRect(left, top, right, bottom, paint);
		if (data == null) {
			return;
		}

		float step = count > 1 ? (right - left) / (count - 1) : 0;
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.DKGRAY);
		int every = step > 0 ? Math.max(1, (int) Math.ceil((widest + textSize) / step)) : 1;
		for (int i = 0; i < data.getXVals().size(); i += every) {
			canvas.drawText(data.getXVals().get(i), left + i * step, bottom + 1.2f * textSize, paint);
		}

		for (LineDataSet set : data.getDataSets()) {
			Path path = new Path();
			boolean first = true;
			for (Entry e : set.getYVals()) {
				float x = left + e.getXIndex() * step;
				float y = bottom - (e.getVal() - min) / (max - min) * (bottom - top);
				if (first) {
					path.moveTo(x, y);
					first = false;
				} else {
					path.lineTo(x, y);
				}
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * density);
			paint.setColor(set.getColor());
			canvas.drawPath(path, paint);
			if (set.isDrawCirclesEnabled()) {
				for (Entry e : set.getYVals()) {
					float x = left + e.getXIndex() * step;
					float y = bottom - (e.getVal() - min) / (max - min) * (bottom - top);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(set.getColor());
					canvas.drawCircle(x, y, 4 * density, paint);
					if (set.isDrawCircleHoleEnabled()) {
						paint.setColor(Color.WHITE);
						canvas.drawCircle(x, y, 2 * density, paint);
					}
				}
			}
		}
	}
}
