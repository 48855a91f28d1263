// Stand-in for the AChartEngine chart library (org.achartengine): a titled list of (category, value).
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
	private final String mTitle;
	private final List<String> mCategories = new ArrayList<String>();
	private final List<Double> mValues = new ArrayList<Double>();

	public CategorySeries(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void add(double value) {
		add(String.valueOf(mValues.size() + 1), value);
	}

	public void add(String category, double value) {
		mCategories.add(category);
		mValues.add(value);
	}

	public int getItemCount() {
		return mValues.size();
	}

	public String getCategory(int index) {
		return mCategories.get(index);
	}

	public double getValue(int index) {
		return mValues.get(index);
	}

	/** The n-th value (from 0) becomes the point (n + 1, value). */
	public XYSeries toXYSeries() {
		XYSeries xy = new XYSeries(mTitle);
		for (int i = 0; i < mValues.size(); i++) {
			xy.add(i + 1, mValues.get(i));
		}
		return xy;
	}
}
