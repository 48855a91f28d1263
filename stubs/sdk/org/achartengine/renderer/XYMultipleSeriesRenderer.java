// Stand-in for the AChartEngine chart library (org.achartengine): settings of an xy (bar or line) chart.
// Setters the plain drawing does not use (pan, margins, titles, label alignment) keep nothing.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
	/**
	 * Unset bounds are NaN here; AChartEngine marks them with Double.MAX_VALUE instead.
	 */
	private double mXAxisMin = Double.NaN;
	private double mXAxisMax = Double.NaN;
	private double mYAxisMin = Double.NaN;
	private double mYAxisMax = Double.NaN;
	private final Map<Double, String> mXTextLabels = new TreeMap<Double, String>();
	private int mYLabels = 5;
	private boolean mShowGrid;
	private double mBarSpacing;
	/**
	 * X and y label colours start dark grey; AChartEngine starts them at light grey.
	 */
	private int mXLabelsColor = Color.DKGRAY;
	private int mYLabelsColor = Color.DKGRAY;
	private float mXLabelsAngle;

	/** NaN means "not set": the range is then taken from the data. */
	public void setXAxisMin(double min) {
		mXAxisMin = min;
	}

	public double getXAxisMin() {
		return mXAxisMin;
	}

	public void setXAxisMax(double max) {
		mXAxisMax = max;
	}

	public double getXAxisMax() {
		return mXAxisMax;
	}

	public void setYAxisMin(double min) {
		mYAxisMin = min;
	}

	public double getYAxisMin() {
		return mYAxisMin;
	}

	public void setYAxisMax(double max) {
		mYAxisMax = max;
	}

	public double getYAxisMax() {
		return mYAxisMax;
	}

	/** A later label for the same x replaces the earlier one. */
	public void addXTextLabel(double x, String text) {
		mXTextLabels.put(x, text);
	}

	public void clearXTextLabels() {
		mXTextLabels.clear();
	}

	public Map<Double, String> getXTextLabels() {
		return mXTextLabels;
	}

	/** Number of y labels (and grid lines) from the axis minimum to its maximum. */
	public void setYLabels(int count) {
		mYLabels = count;
	}

	public int getYLabels() {
		return mYLabels;
	}

	public void setShowGrid(boolean show) {
		mShowGrid = show;
	}

	public boolean isShowGrid() {
		return mShowGrid;
	}

	/** Gap between bars as a fraction of the bar width. */
	public void setBarSpacing(double spacing) {
		mBarSpacing = spacing;
	}

	public double getBarSpacing() {
		return mBarSpacing;
	}

	public void setXLabelsColor(int color) {
		mXLabelsColor = color;
	}

	public int getXLabelsColor() {
		return mXLabelsColor;
	}

	public void setYLabelsColor(int scale, int color) {
		// The scale is ignored, so one colour serves every y axis, whereas AChartEngine keeps one
		// per scale.
		mYLabelsColor = color;
	}

	public int getYLabelsColor() {
		return mYLabelsColor;
	}

	public void setXLabelsAngle(float angle) {
		mXLabelsAngle = angle;
	}

	public float getXLabelsAngle() {
		return mXLabelsAngle;
	}

	/** Numeric x labels are never drawn; only the x text labels are. */
	public void setXLabels(int count) {
	}

	public void setYTitle(String title) {
	}

	public void setXLabelsAlign(Paint.Align align) {
	}

	public void setYLabelsAlign(Paint.Align align) {
	}

	public void setPanEnabled(boolean x, boolean y) {
	}

	public void setMarginsColor(int color) {
	}
}
