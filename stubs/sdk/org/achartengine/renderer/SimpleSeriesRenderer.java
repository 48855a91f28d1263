// Stand-in for the AChartEngine chart library (org.achartengine): how one series (or pie slice) is drawn.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

public class SimpleSeriesRenderer {
	private int mColor = Color.BLUE;
	private boolean mDisplayChartValues;
	private float mChartValuesTextSize = 10;
	private Paint.Align mChartValuesTextAlign = Paint.Align.CENTER;

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	public void setDisplayChartValues(boolean display) {
		mDisplayChartValues = display;
	}

	public boolean isDisplayChartValues() {
		return mDisplayChartValues;
	}

	public void setChartValuesTextSize(float size) {
		mChartValuesTextSize = size;
	}

	public float getChartValuesTextSize() {
		return mChartValuesTextSize;
	}

	public void setChartValuesTextAlign(Paint.Align align) {
		mChartValuesTextAlign = align;
	}

	public Paint.Align getChartValuesTextAlign() {
		return mChartValuesTextAlign;
	}
}
