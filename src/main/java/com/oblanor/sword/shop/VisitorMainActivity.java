/*
 * Shows a stacked bar chart of daily visitor counts for a chosen time range. getStat sends a GET
 * request with a time_ago code derived from the selected option and shows a progress indicator.
 * The HTTP callbacks hide the indicator, and on success updateData sorts the returned days by
 * created_at into mStat. updteChart then renders mStat through buildBarDataset, using the single
 * mRenderer set up in initRender. Choosing a range in the popup, tapping refresh, or coming back
 * from the add-visitor screen with RESULT_OK all call getStat again, and tapping a bar opens a
 * per-day screen with that day's JSON.
 */
package com.oblanor.sword.shop;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class VisitorMainActivity extends Activity implements BCHttpResultInterface {
	private final String TAG = "VisitorMainActivity";
	SimpleAdapter mListAdapter = null;
	
	/**
	 * Range labels shown in the popup and on the spinner button; mSpinnerSelected indexes this
	 * array and getStat maps that index to a time_ago value.
	 */
	private static final String[] mOpts = {
		"今天", 
		"最近7天",
		"最近30天"
	};
	
	/**
	 * Starts at the second option, which getStat sends as time_ago 4.
	 */
	private int mSpinnerSelected = 1;
	private Button mSpinner;
	private LayoutInflater mInflater;
	private PopupWindow popupWindow;
	
	/**
	 * Shared by every chart rebuild: initRender sets its styling and series renderers once, while
	 * buildBarDataset replaces its x text labels and y range on each update.
	 */
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	private LinearLayout mChartContainer;
	private GraphicalView mChartView;
	/**
	 * Days in ascending created_at order; bar index i on the chart is the day at index i here,
	 * which the chart click handler relies on.
	 */
	private JSONArray mStat = new JSONArray();
	private Resources mRes;
	private ProgressBar mProgressBar;
	private ImageView mRefreshBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_visitor_main);
		super.onCreate(savedInstanceState);
		initRefreshBtn();	
		mRes = getResources();
		initSpinner();
		getStat(mSpinnerSelected);
		
		mChartContainer = (LinearLayout)findViewById(R.id.chart);
		
		initBtn();
		initRender();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}
	
	private void initBtn() {
		Button commit = (Button)findViewById(R.id.commit);
		commit.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(VisitorMainActivity.this, AddVisitorActivity.class);
				// The request code is not checked on return; any RESULT_OK from the started screen
				// reloads the statistics.
				startActivityForResult(intent, 0);
			}
		});
	}
	
	private void initRefreshBtn() {
		mProgressBar = (ProgressBar)findViewById(R.id.refresh_progress);
		mRefreshBtn = (ImageView)findViewById(R.id.refresh_btn);
	}
	
	/**
	 * Swaps the refresh icon for the spinner while a request is outstanding; each of the three
	 * HTTP callbacks calls hideWaiting to swap them back.
	 */
	private void waiting() {
		mProgressBar.setVisibility(View.VISIBLE);
		mRefreshBtn.setVisibility(View.GONE);
	}
	
	private void hideWaiting() {
		mProgressBar.setVisibility(View.GONE);
		mRefreshBtn.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	private void initSpinner() {
		mInflater = getLayoutInflater();
		mSpinner = (Button) findViewById(R.id.spinner);
		mSpinner.setText("客流统计:\t" + mOpts[mSpinnerSelected]);
	}

	/**
	 * Builds a new popup on every click, as wide as the spinner button, and flips its arrow up;
	 * the dismiss listener flips the arrow back however the popup closes.
	 */
	public void onSpinnerClick(View v) {
		mSpinner.setCompoundDrawablesWithIntrinsicBounds(null, null,  
		getResources().getDrawable(R.drawable.title_tag_up), null); 
		View view = mInflater.inflate(R.layout.popup_opt_layout, null);
		popupWindow = new PopupWindow(view, 
				mSpinner.getWidth(),
				WindowManager.LayoutParams.WRAP_CONTENT);
		final ListView list = (ListView)view.findViewById(R.id.list);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
			this,
			R.layout.simple_list_item_1,
			R.id.text1,
			mOpts
		);
		
		list.setAdapter(adapter);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popmenu_bg));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String data = list.getItemAtPosition(position).toString();
				// The row position is used directly as the range index, so the popup rows must
				// stay in mOpts order.
				mSpinnerSelected = position;
				getStat(mSpinnerSelected);
				mSpinner.setText("客流统计:\t" + data);
				dismissPopupWindow();
			}
		});
		
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				VisitorMainActivity.this.toggleSpinnerNormal();
			}
        });
		popupWindow.showAsDropDown(mSpinner, 0, 0);
	}
	
	private void toggleSpinnerNormal() {
		mSpinner.setCompoundDrawablesWithIntrinsicBounds(null, null,  
		getResources().getDrawable(R.drawable.title_tag_down), null); 
	}
	
	/**
	 * Resets the arrow even when the popup is already gone.
	 */
	private void dismissPopupWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		toggleSpinnerNormal();	
	}
	
	@Override
	public void onBackPressed() {
		hideWaiting();
		super.onBackPressed();
	}
	
	public void onBackClick(View v) {
		onBackPressed();
	}
	
	/**
	 * Turns mStat into three cumulative series for a stacked bar: for c_num 10, buy_num 2 and
	 * try_num 3, s3 gets 10, s2 gets 8 and s1 gets 5.
	 */
	private XYMultipleSeriesDataset buildBarDataset() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		CategorySeries s1 = new CategorySeries("进店客户");
		CategorySeries s2 = new CategorySeries("体验客户");
		CategorySeries s3 = new CategorySeries("成交客户");
		// Labels of an earlier, longer range would stay at x positions this one leaves empty.
		mRenderer.clearXTextLabels();

		for (int i = 0; i < mStat.size(); i++) {
			JSONObject stat_day = mStat.getJSONObject(i);
			String label = AbladeApp.getInstance().getMMDD(stat_day.getString("created_at"));
			int c_num = stat_day.getIntValue("c_num");
			int buy_num = stat_day.getIntValue("buy_num");
			int try_num = stat_day.getIntValue("try_num");
			s1.add(c_num - buy_num - try_num);
			s2.add(c_num - buy_num);
			s3.add(c_num);
			// The label sits at the same x value the series gives day i, so each date lines up
			// under its bar.
			mRenderer.addXTextLabel(s3.toXYSeries().getX(i), label);
		}
		
		mRenderer.setYTitle("");
		mRenderer.setYAxisMin(0);
		// Leaves 20% headroom above the tallest bar, e.g. a top of 10 gives an axis maximum of 12;
		// with no days or no visitors the top is 1.2.
		mRenderer.setYAxisMax(Math.max(s3.toXYSeries().getMaxY(), 1)*1.2);

    	// Series are paired with series renderers by position, so s3 (the totals) gets renderer1,
    	// the only one that prints values on the bars.
    	dataset.addSeries(s3.toXYSeries());
		dataset.addSeries(s2.toXYSeries());
		dataset.addSeries(s1.toXYSeries());


    	return dataset;
	}

    private void initRender() {
    	setRender();
    	SimpleSeriesRenderer renderer1 = new SimpleSeriesRenderer();
    	SimpleSeriesRenderer renderer2 = new SimpleSeriesRenderer();
    	SimpleSeriesRenderer renderer3 = new SimpleSeriesRenderer();
    	renderer1.setColor(Color.parseColor("#007b15"));
    	renderer1.setDisplayChartValues(true);
    	renderer1.setChartValuesTextAlign(Paint.Align.CENTER);
		renderer1.setChartValuesTextSize(12);

    	renderer2.setColor(Color.parseColor("#005662"));
    	renderer2.setChartValuesTextSize(12);

    	renderer3.setColor(Color.parseColor("#a14d00"));
    	renderer3.setChartValuesTextSize(12);

      	mRenderer.addSeriesRenderer(renderer1);
    	mRenderer.addSeriesRenderer(renderer2);
    	mRenderer.addSeriesRenderer(renderer3);
    }

	private void updteChart() {
		XYMultipleSeriesDataset dataset = buildBarDataset();
		// Each update builds a fresh chart view, so the previous one is removed from the container
		// before the new one is added.
		if (mChartView != null) {
			mChartContainer.removeAllViews();
		}
		mChartView = ChartFactory.getBarChartView(this, dataset, mRenderer, BarChart.Type.STACKED);
		mChartView.setBackgroundColor(mRes.getColor(R.color.whitesmoke));
		mChartContainer.addView(mChartView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));  
		mChartView.setOnClickListener(new Button.OnClickListener() {	
			@Override
			public void onClick(View v) {
				SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
				mChartView.toRealPoint(0);
				if (seriesSelection != null) {
					Intent intent = new Intent(VisitorMainActivity.this, VisitorDayStatActivity.class);
					// The point index selects the matching day in mStat, because the series were
					// built from mStat in the same order.
					intent.putExtra("data", mStat.getJSONObject(seriesSelection.getPointIndex()).toJSONString());
					startActivity(intent);
				}
			}
		});
	}

	private void updateData(JSON result) {
		// mStat is emptied before the type check, so a non-array result leaves an empty list
		// behind, and an empty chart to match it.
		mStat.clear();
		if(result instanceof JSONArray) {
			JSONArray array = (JSONArray)result;
			List<JSONObject> jsonValues = new ArrayList();
        	for (int i = 0; i < array.size(); i++) { 
            	jsonValues.add(array.getJSONObject(i));
        	}
        	// sort the days by their creation date
        	Collections.sort(jsonValues, new Comparator<JSONObject>() {
				@Override
	            public int compare(JSONObject a, JSONObject b) {
	                String valA = a.getString("created_at");
	                String valB = b.getString("created_at");
	                return valA.compareTo(valB);
	            }
        	});
        	mStat.addAll(jsonValues);
		}
		updteChart();
	}
	
	
	private void setRender() {
    	mRenderer.setAxisTitleTextSize(15);
    	mRenderer.setChartTitleTextSize(15);
    	mRenderer.setLabelsTextSize(15);
    	mRenderer.setLegendTextSize(15);
    	// Shows the x span from 0.5 to 5.5, about five bars at once; horizontal panning reaches
    	// the remaining days of longer ranges.
    	mRenderer.setXAxisMin(0.5);
    	mRenderer.setXAxisMax(5.5);
    	// Turns off the numeric x labels so only the date text labels added in buildBarDataset
    	// appear.
    	mRenderer.setXLabels(0);
    	mRenderer.setYLabels(6);
    	mRenderer.setYLabelsAlign(Paint.Align.LEFT);  
        mRenderer.setXLabelsAlign(Paint.Align.CENTER); 
 
        mRenderer.setPanEnabled(true, false);
    	mRenderer.setShowGrid(true); // we show the grid
        mRenderer.setZoomEnabled(true);
        mRenderer.setZoomRate(2.0f);
        mRenderer.setBarSpacing(1.0);

        mRenderer.setMarginsColor(Color.argb(0, 1, 1, 1));
        mRenderer.setAxesColor(Color.parseColor("#696335"));
        mRenderer.setLabelsColor(Color.BLACK);
        mRenderer.setBackgroundColor(Color.parseColor("#b3bbb6"));
    	mRenderer.setXLabelsColor(Color.parseColor("#00af64"));
    	mRenderer.setYLabelsColor(0, Color.parseColor("#53724b"));
    	mRenderer.setLegendHeight(1);
    	mRenderer.setLegendTextSize(15);

		mRenderer.setFitLegend(true);
		// Needed for the chart view to report the tapped series and point to the click listener in
		// updteChart.
		mRenderer.setClickEnabled(true);
	}

	/**
	 * Maps range index 0, 1 and 2 to time_ago 1, 4 and 3; any other index sends 0.
	 */
	private void getStat(int id) {
		JSONObject para = AbladeApp.getInstance().getAppid();
		int timeAgo = 0;
		switch(id) {
		case 0:
			timeAgo = 1;
			break;
		case 1:
			timeAgo = 4;
			break;
		case 2:
			timeAgo = 3;
			break;
		}
		para.put("time_ago", timeAgo);
		
		BCHttpService svc = new BCHttpService("/shop/visit/day_visit_stat.json", BCHttpService.HttpRequestType.GET);
		svc.setCallback(this);
		svc.send(para);
		// Shows the progress spinner once the request has been sent; the callbacks below hide it.
		waiting();
	}

	/**
	 * On success the chart is rebuilt from the new result; on error or fault only the indicator is
	 * hidden, so the previous mStat and chart stay visible.
	 */
	@Override
	public void resultHandler(JSON result) {
		hideWaiting();
		updateData(result);
	}

	@Override
	public void errorHandler(String errorMsg) {
		hideWaiting();
	}

	@Override
	public void faultHandler(String faultMsg) {
		hideWaiting();
	}

	public void onRefresh(View v) {
		Log.d(TAG, "onRefresh");
		getStat(mSpinnerSelected);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful add may change the counts, so the current range is fetched again.
		if (resultCode == Activity.RESULT_OK) {
			getStat(mSpinnerSelected);
		}
	}

}
