// Stand-in for the AChartEngine chart library (org.achartengine): only the bar chart kind the app asks for.
package org.achartengine.chart;

public class BarChart {
	public enum Type {
		/**
		 * Only STACKED here; AChartEngine's Type also has DEFAULT.
		 */
		STACKED
	}
}
