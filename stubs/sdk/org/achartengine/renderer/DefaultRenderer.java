// Stand-in for the AChartEngine chart library (org.achartengine): settings shared by all charts.
// Setters the plain drawing does not use (zoom, legend, background) keep nothing.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
	private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
	private boolean mClickEnabled;
	private float mLabelsTextSize = 10;
	/**
	 * Label and axes colours start dark grey and grey here; AChartEngine starts both at light
	 * grey.
	 */
	private int mLabelsColor = Color.DKGRAY;
	private int mAxesColor = Color.GRAY;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public void setClickEnabled(boolean enabled) {
		mClickEnabled = enabled;
	}

	public boolean isClickEnabled() {
		return mClickEnabled;
	}

	public void setLabelsTextSize(float size) {
		mLabelsTextSize = size;
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	public void setLabelsColor(int color) {
		mLabelsColor = color;
	}

	public int getLabelsColor() {
		return mLabelsColor;
	}

	public void setAxesColor(int color) {
		mAxesColor = color;
	}

	public int getAxesColor() {
		return mAxesColor;
	}

	/** Not painted: the chart view's own background shows. */
	public void setBackgroundColor(int color) {
	}

	public void setShowLegend(boolean show) {
	}

	public void setLegendTextSize(float size) {
	}

	public void setLegendHeight(int height) {
	}

	public void setFitLegend(boolean fit) {
	}

	public void setAxisTitleTextSize(float size) {
	}

	public void setChartTitleTextSize(float size) {
	}

	public void setZoomEnabled(boolean enabled) {
	}

	public void setZoomRate(float rate) {
	}
}
