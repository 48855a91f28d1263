/*
 * Plots one day's visitor statistics as a line chart with three series, visitors, trying customers
 * and buying customers, over two-hour time slots. onCreate sets up the shared renderer and parses
 * the "data" extra from the intent. It then sorts that object's "lines" array by time_span into
 * mLines, and finally builds the dataset and chart view from it. The order matters because the
 * three series renderers are matched by index to the three series added later. buildBarDataset
 * also writes the x labels and y range into the same renderer before the chart is created.
 */
package com.oblanor.sword.shop;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.sword.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class VisitorDayStatActivity extends Activity {
	
	private final String TAG = "VisitorDayStatActivity";
	private LinearLayout mChartContainer;
	private GraphicalView mChartView;
	private PopupWindow popupWindow;
	private LayoutInflater mInflater;
	private Resources mRes;
	/**
	 * Shared by every step: setRender and initRender style it, buildBarDataset adds x labels and
	 * the y range, and initChart draws with it.
	 */
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	private JSONObject mStat = null;
	/**
	 * Filled once by sortByTimeSpan in ascending time_span order; buildBarDataset turns each entry
	 * into one point in each series.
	 */
	private JSONArray mLines = new JSONArray();
	private static final String[] mSlotLabels = { "8:00-10:00",
			"10:00-12:00", "12:00-14:00", "14:00-16:00", "16:00-18:00",
			"18:00-20:00", "20:00-22:00" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_visitor_day_stat);
		super.onCreate(savedInstanceState);
		mRes = getResources();
		mChartContainer = (LinearLayout) findViewById(R.id.chart);
		initRender();
		// The extra must parse to an object with a "lines" array; without it sortByTimeSpan throws
		// NullPointerException at array.size().
		String stat = getIntent().getStringExtra("data");
		mStat = JSON.parseObject(stat);
		sortByTimeSpan();
		initChart();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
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
		this.onBackPressed();
	}
	
	// maps a time span code to its two-hour label
	private String getSlotLabel(int time_span) {
		// Hundreds of the code minus the base, halved with integer division, index mSlotLabels: 3000
		// gives (30 - 28) / 2 = 1, "10:00-12:00". A result past the seventh label, e.g. 4200
		// giving 7, throws ArrayIndexOutOfBoundsException.
		int base = 28;
		// Codes above 10000 use base 208 instead: 20800 gives (208 - 208) / 2 = 0, "8:00-10:00",
		// and 21200 gives 2, "12:00-14:00".
		if(time_span > 10000)
			base = 208;
		return mSlotLabels[(time_span/100 - base)/2];
	}

	private XYMultipleSeriesDataset buildBarDataset() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// The series titles appear in the legend. Series order here matches the renderer order, so
		// visitors take the first (green) renderer, trying the second and buying the third.
		CategorySeries visitSeries = new CategorySeries("进店客户");
		CategorySeries trySeries = new CategorySeries("体验客户");
		CategorySeries buySeries = new CategorySeries("成交客户");
		int i = 0;
		for (i = 0; i < mLines.size(); i++) {
			String label = "";
			JSONObject stat_time = mLines.getJSONObject(i);
			// getInteger(...).intValue() throws if a line has no time_span, while getIntValue
			// below yields 0 for a missing count.
			label = getSlotLabel(stat_time.getInteger("time_span").intValue());
			int c_num = stat_time.getIntValue("c_num");
			int buy_num = stat_time.getIntValue("buy_num");
			int try_num = stat_time.getIntValue("try_num");
			visitSeries.add(c_num);
			trySeries.add(try_num);
			buySeries.add(buy_num);
			// Each call labels the x position that its series gives point i; the same label is
			// registered for all three series.
			mRenderer.addXTextLabel(buySeries.toXYSeries().getX(i), label);
			mRenderer.addXTextLabel(trySeries.toXYSeries().getX(i), label);
			mRenderer.addXTextLabel(visitSeries.toXYSeries().getX(i), label);
		}
		mRenderer.setYTitle("");
		mRenderer.setYAxisMin(0);
		// Leaves 20% headroom above the highest c_num: a maximum of 50 gives an axis top of 60;
		// a day without visitors gets 1.2. Only visitSeries sets the top.
		mRenderer.setYAxisMax(Math.max(visitSeries.toXYSeries().getMaxY(), 1) * 1.2);
		dataset.addSeries(visitSeries.toXYSeries());
		dataset.addSeries(trySeries.toXYSeries());
		dataset.addSeries(buySeries.toXYSeries());
		return dataset;
	}

	private void initRender() {
		setRender();
		// Renderers are added in the same order as the series in buildBarDataset, and that index
		// pairing decides each line's color.
		XYSeriesRenderer renderer1 = new XYSeriesRenderer();
		XYSeriesRenderer renderer2 = new XYSeriesRenderer();
		XYSeriesRenderer renderer3 = new XYSeriesRenderer();
		renderer1.setColor(Color.parseColor("#00a67c"));
		renderer1.setPointStyle(PointStyle.DIAMOND);
		renderer1.setDisplayChartValues(true);
		renderer1.setChartValuesTextSize(12);
		renderer1.setChartValuesTextAlign(Paint.Align.CENTER);
		renderer2.setColor(Color.parseColor("#0e51a7"));
		renderer2.setPointStyle(PointStyle.DIAMOND);
		renderer2.setDisplayChartValues(true);
		renderer2.setChartValuesTextSize(12);
		renderer2.setChartValuesTextAlign(Paint.Align.CENTER);
		renderer3.setColor(Color.parseColor("#ff5f00"));
		renderer3.setPointStyle(PointStyle.DIAMOND);
		renderer3.setDisplayChartValues(true);
		renderer3.setChartValuesTextSize(12);
		renderer3.setChartValuesTextAlign(Paint.Align.CENTER);
		mRenderer.addSeriesRenderer(renderer1);
		mRenderer.addSeriesRenderer(renderer2);
		mRenderer.addSeriesRenderer(renderer3);
	}

	private void initChart() {
		// The dataset is drawn as a line chart via getLineChartView, filling the container.
		XYMultipleSeriesDataset dataset = buildBarDataset();
		mChartView = ChartFactory.getLineChartView(this, dataset,
				mRenderer);
		mChartContainer.addView(mChartView, new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
		mChartView.setBackgroundColor(mRes.getColor(R.color.whitesmoke));
		mChartView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap shows a toast with the index of the touched point; taps away from any
				// point show nothing.
				SeriesSelection seriesSelection = mChartView
						.getCurrentSeriesAndPoint();
				mChartView.toRealPoint(0);
				if (seriesSelection != null) {
					Toast.makeText(VisitorDayStatActivity.this,
							seriesSelection.getPointIndex() + "",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void setRender() {
		mRenderer.setAxisTitleTextSize(15);
		mRenderer.setChartTitleTextSize(15);
		mRenderer.setLabelsTextSize(15);
		mRenderer.setLegendTextSize(15);
		// The visible x range, 0.5 to 5.5, frames about five points; horizontal panning reaches
		// the rest. setXLabels(0) hides numeric x labels, leaving only the slot text labels.
		mRenderer.setXAxisMin(0.5);
		mRenderer.setXAxisMax(5.5);
		mRenderer.setXLabels(0);
		mRenderer.setYLabels(6);
		mRenderer.setYLabelsAlign(Paint.Align.LEFT);
		mRenderer.setXLabelsAlign(Paint.Align.CENTER);
		mRenderer.setPanEnabled(true, false); // 可以左右滚动
		mRenderer.setShowGrid(true);
		mRenderer.setZoomEnabled(true); // 设置可放大
		mRenderer.setZoomRate(2.0f); // 放大比率
		mRenderer.setBarSpacing(1f);
		mRenderer.setMarginsColor(Color.argb(0, 1, 1, 1));// 透明设置
		mRenderer.setAxesColor(Color.parseColor("#696335"));
		mRenderer.setLabelsColor(Color.BLACK);
		mRenderer.setBackgroundColor(Color.parseColor("#1b2720"));
		mRenderer.setXLabelsColor(Color.parseColor("#00af64"));
		mRenderer.setYLabelsColor(0, Color.parseColor("#53724b"));
		mRenderer.setLegendHeight(1);
		mRenderer.setLegendTextSize(15);
		mRenderer.setFitLegend(true);
		mRenderer.setClickEnabled(true);
		mRenderer.setXLabelsAngle(-20.0f);
	}
	
	private void sortByTimeSpan() {
		JSONArray array = mStat.getJSONArray("lines");
        List<JSONObject> jsonValues = new ArrayList<JSONObject>();    
        for (int i = 0; i < array.size(); i++) {
        	jsonValues.add(array.getJSONObject(i));
        }
        
        // Sorting by time_span keeps the points in time order; a line without time_span reads as 0
        // and sorts first.
        Collections.sort(jsonValues, new Comparator<JSONObject>() {    
            public int compare(JSONObject o1, JSONObject o2) {  
                int lid = o1.getIntValue("time_span"); 
                int rid = o2.getIntValue("time_span");
                return lid < rid ? -1 : (lid == rid ? 0 : 1);
            }    
        });    
        mLines.addAll(jsonValues);
	}
}
