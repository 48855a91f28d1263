/*
 * Shows one month's sales per branch as a list sorted by price and as a pie chart with percentage
 * labels. onCreate reads a data-store key and a month from the launching intent. initData copies
 * the matching branch records from the app-wide cached stats into mStatedByBranch and sorts them.
 * initList and initChart both read that sorted list, so the list rows and the chart slices come
 * out in the same descending price order. A tapped row is read but leads nowhere.
 */
package com.oblanor.sword.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class QueryFinanceMonthActivity extends Activity implements
		AdapterView.OnItemClickListener {
	private final String TAG = "QueryFinanceActivity";

	private ListView mListView;
	/**
	 * Backs the list through SimpleAdapter; each row map holds the keys named in mShowKeys.
	 */
	SimpleAdapter mListAdapter = null;
	ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

	private LinearLayout mChartContainer;
	private GraphicalView mChartView;
	private CategorySeries mSeries;
	/**
	 * initRender fills this with one series renderer per pie slice before the chart view is built
	 * from it.
	 */
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

	private Resources mRes;
	/**
	 * mShowKeys and mShowIds pair up by index: a row's "branch" value goes to R.id.branch and its
	 * "price" value to R.id.price.
	 */
	private String[] mShowKeys = { "branch", "price" };
	private int[] mShowIds = { R.id.branch, R.id.price };
	/**
	 * Holds the selected month's per-branch records, sorted by price; initList and initChart both
	 * read it.
	 */
	private ArrayList<JSONObject> mStatedByBranch = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_finance_month_query);

		super.onCreate(savedInstanceState);

		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		mChartContainer = (LinearLayout) findViewById(R.id.chart);

		mRes = getResources();
		Intent intent = getIntent();
		// Order matters: initList and initChart read mStatedByBranch, which only initData fills.
		initData(intent);
		initList();
		initChart();
	}

	private void initData(Intent intent) {
		String url = intent.getStringExtra("url");
		String year_month = intent.getStringExtra("year_month");
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(year_month + " 销售情况");
		// The store entry under the intent's url is read as a JSONArray whose element at index 2
		// holds records with year_month, bid and price fields; if there is no entry, stats is null
		// and the next line throws NullPointerException.
		JSONArray stats = (JSONArray) (AbladeApp.getInstance().mDataStore.get(url));
		JSONArray stat_by_branch = stats.getJSONArray(2);
		for (int i = 0; i < stat_by_branch.size(); i++) {
			JSONObject stat_month_branch = stat_by_branch.getJSONObject(i);
			// Only records whose year_month string equals the intent's value exactly are kept.
			if (stat_month_branch.getString("year_month").equals(year_month)) {
				mStatedByBranch.add(stat_month_branch);
			}
		}

		// sort by price, highest first
		Collections.sort(mStatedByBranch, new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject obj1, JSONObject obj2) {
				// Passing obj2 before obj1 reverses the natural order, so the highest price comes
				// first.
				return Double.compare(obj2.getDoubleValue("price"),
						obj1.getDoubleValue("price"));
			}

		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		try {
			HashMap<String, Object> kv = (HashMap<String, Object>) mListView
					.getItemAtPosition(position);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onBackClick(View v) {
		onBackPressed();
	}

	private void initList() {
		for (int i = 0; i < mStatedByBranch.size(); i++) {
			HashMap<String, Object> kv = new HashMap<String, Object>();
			// The branch label is the record's bid resolved through the app, and price is passed
			// through as the raw JSON value.
			String bid = mStatedByBranch.get(i).getString("bid");
			String branch = AbladeApp.getInstance().getBranchName(bid);
			kv.put("branch", branch);
			kv.put("price", mStatedByBranch.get(i).get("price"));
			mData.add(kv);
		}

		mListAdapter = new SimpleAdapter(this, mData,
				R.layout.simple_list_item_finance_month, mShowKeys, mShowIds);
		mListView.setAdapter(mListAdapter);
	}

	private void initRender(int count) {

		// There are 21 colors; slice i uses COLORS[i % 21], so slice 21 reuses the first color.
		int[] COLORS = new int[] { Color.parseColor("#339966"),
				Color.parseColor("#ca0e68"), Color.parseColor("#d9c3a7"),
				Color.parseColor("#98c6b8"), Color.parseColor("#eeccf4"),
				Color.parseColor("#abaa4b"), Color.parseColor("#619142"),
				Color.parseColor("#9d455a"), Color.parseColor("#5b3673"),
				Color.parseColor("#eecd6b"), Color.parseColor("#eee3c1"),
				Color.parseColor("#7373eb"), Color.parseColor("#c1c1eb"),
				Color.parseColor("#6aec6a"), Color.parseColor("#bfecbf"),
				Color.parseColor("#ccccff"), Color.parseColor("#9966ff"),
				Color.parseColor("#ff99cc"), Color.parseColor("#ff6699"),
				Color.parseColor("#ccff99"), Color.parseColor("#5fb85f") };
		// count is mSeries' item count, so every slice index has its own renderer and color.
		for (int i = 0; i < count; i++) {
			SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
			renderer.setColor(COLORS[i % COLORS.length]);
			mRenderer.addSeriesRenderer(renderer);
		}
		mRenderer.setClickEnabled(true);
		mRenderer.setShowLegend(false);
		mRenderer.setLabelsTextSize(15);
		mRenderer.setLabelsColor(Color.MAGENTA);
		mRenderer.setPanEnabled(true, true);
		mRenderer.setBackgroundColor(mRes.getColor(R.color.white));
		mRenderer.setZoomEnabled(true);
		mRenderer.setZoomRate(2);
		// Alpha 0 makes the margin color fully transparent.
		mRenderer.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01));
		mRenderer.setAxesColor(Color.BLUE);
		// This call comes after the MAGENTA one above and replaces it, so labels end up black.
		mRenderer.setLabelsColor(Color.BLACK);
		mRenderer.setXLabelsColor(Color.BLACK);
		mRenderer.setXLabelsAngle(-20);
	}

	private void initChart() {
		mSeries = new CategorySeries("");
		// The first pass sums all prices so that the second pass can label each slice with its
		// share.
		double total = 0;
		for (int i = 0; i < mStatedByBranch.size(); i++) {
			total += mStatedByBranch.get(i).getDoubleValue("price");
		}
		for (int i = 0; i < mStatedByBranch.size(); i++) {
			double price = mStatedByBranch.get(i).getDoubleValue("price");
			String bid = mStatedByBranch.get(i).getString("bid");
			String branch = AbladeApp.getInstance().getBranchName(bid);
			// The int cast truncates each share: prices 250, 250 and 500 give 25%, 25% and 50%,
			// but 1, 1 and 1 give 33% each, so the labels can add up to less than 100. A zero
			// total gives NaN, which the cast turns into 0%.
			mSeries.add(branch + "(" + (int) (100.0 * price / total) + "%)",
					price);
		}

		initRender(mSeries.getItemCount());
		// The pie view is created once and added to fill the container; if a view already exists,
		// it is only repainted.
		if (mChartView == null) {
			mChartView = ChartFactory.getPieChartView(this, mSeries, mRenderer);
			mChartContainer
					.addView(mChartView, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));

			mChartView.setBackgroundColor(mRes.getColor(R.color.whitesmoke));

		} else {
			mChartView.repaint();
		}
	}

}
