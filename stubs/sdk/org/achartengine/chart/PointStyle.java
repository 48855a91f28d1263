// Stand-in for the AChartEngine chart library (org.achartengine): how line chart points are drawn.
package org.achartengine.chart;

public enum PointStyle {
	/**
	 * Only DIAMOND here; AChartEngine also has X, CIRCLE, TRIANGLE, SQUARE and POINT.
	 */
	DIAMOND
}
