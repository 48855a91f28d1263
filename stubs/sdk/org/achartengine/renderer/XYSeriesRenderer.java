// Stand-in for the AChartEngine chart library (org.achartengine): how one line series is drawn.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
	/**
	 * Starts null; AChartEngine's starts at PointStyle.POINT.
	 */
	private PointStyle mPointStyle;

	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}

	/** null draws the points as small circles. */
	public PointStyle getPointStyle() {
		return mPointStyle;
	}
}
