/*
 * Requests the order statistics, keeps the whole reply in mDataStore under Constants.STAT_ORDER,
 * and sums the per-branch rows of its third element into one total per year_month. The totals fill
 * mData, latest month first. Tapping a row passes that key and month to QueryFinanceMonthActivity,
 * which reads the stored reply, so the store is filled before any row exists.
 */
package com.oblanor.sword.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.base.BCUtil;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.Constants;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.AlterDialogException;
import com.oblanor.sword.comp.CommonSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Sales by month: fetches the order statistics, keeps them in the app's data store under their
 * URL, and lists each month's total over all branches, newest first. A month opens
 * QueryFinanceMonthActivity on the stored statistics.
 */
public class QueryFinanceActivity extends Activity implements BCHttpResultInterface,
		AdapterView.OnItemClickListener {

	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_list);
		((TextView) findViewById(R.id.title)).setText("销售统计");
		ListView list = (ListView) findViewById(R.id.list);
		mAdapter = new CommonSimpleAdapter(this, mData, R.layout.simple_list_item_finance_month,
				new String[] { "year_month", "price" }, new int[] { R.id.branch, R.id.price });
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);

		BCHttpService svc = new BCHttpService(Constants.STAT_ORDER, BCHttpService.HttpRequestType.GET);
		svc.setCallback(this);
		svc.send(AbladeApp.getInstance().getAppid());
	}

	@Override
	public void resultHandler(JSON result) {
		// Stored before parsing, so the month screen finds the data as soon as a row can be
		// tapped.
		AbladeApp.getInstance().mDataStore.put(Constants.STAT_ORDER, result);
		TreeMap<String, Double> months = new TreeMap<String, Double>();
		// Only element 2 of the reply array, the per-branch rows, is read here.
		JSONArray byBranch = ((JSONArray) result).getJSONArray(2);
		for (int i = 0; i < byBranch.size(); i++) {
			JSONObject stat = byBranch.getJSONObject(i);
			Double sum = months.get(stat.getString("year_month"));
			// A month seen for the first time starts from 0; two branches' rows of 100 and 50.5
			// for the same month become one total of 150.5.
			months.put(stat.getString("year_month"), (sum == null ? 0 : sum) + stat.getDoubleValue("price"));
		}
		mData.clear();
		// The TreeMap sorts the months as strings, so descendingKeySet lists the latest first as
		// long as the year_month strings sort in calendar order.
		for (String month : months.descendingKeySet()) {
			HashMap<String, Object> kv = new HashMap<String, Object>();
			kv.put("year_month", month);
			// Summed as a double but narrowed to a float for formatting.
			kv.put("price", "￥" + BCUtil.get2Digital(months.get(month).floatValue()));
			mData.add(kv);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void errorHandler(String msg) {
		new AlterDialogException(this, msg);
	}

	@Override
	public void faultHandler(String msg) {
		new AlterDialogException(this, msg);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent intent = new Intent(this, QueryFinanceMonthActivity.class);
		intent.putExtra("url", Constants.STAT_ORDER);
		// The month is passed as its raw year_month key, which is the form the stored statistics
		// use.
		intent.putExtra("year_month", (String) mData.get(position).get("year_month"));
		startActivity(intent);
	}

	public void onBackClick(View v) {
		onBackPressed();
	}
}
