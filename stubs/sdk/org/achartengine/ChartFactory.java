// Stand-in for the AChartEngine chart library (org.achartengine): builds the chart views.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	public static GraphicalView getPieChartView(Context context, CategorySeries series,
			DefaultRenderer renderer) {
		return new GraphicalView(context, GraphicalView.PIE, series, null, renderer);
	}

	/** STACKED: each series' bar rises from the x axis and is drawn over the previous series' bar. */
	public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, BarChart.Type type) {
		// type is ignored. AChartEngine's DEFAULT type puts series' bars side by side, but this
		// stub always overlaps them.
		return new GraphicalView(context, GraphicalView.BAR, null, dataset, renderer);
	}

	public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		return new GraphicalView(context, GraphicalView.LINE, null, dataset, renderer);
	}
}
