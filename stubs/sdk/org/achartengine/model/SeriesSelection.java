// Stand-in for the AChartEngine chart library (org.achartengine): the series and point under a touch.
package org.achartengine.model;

public class SeriesSelection {
	private final int mSeriesIndex;
	private final int mPointIndex;
	private final double mValue;

	/**
	 * No x value here; AChartEngine's also takes and returns one.
	 */
	public SeriesSelection(int seriesIndex, int pointIndex, double value) {
		mSeriesIndex = seriesIndex;
		mPointIndex = pointIndex;
		mValue = value;
	}

	public int getSeriesIndex() {
		return mSeriesIndex;
	}

	public int getPointIndex() {
		return mPointIndex;
	}

	public double getValue() {
		return mValue;
	}
}
