/*
 * Lists a member's orders. The member record from the "data" extra supplies its "_id", which is
 * sent as "exid" with the app id to "/shop/order.json", and the reply arrives through
 * resultHandler. Each returned order becomes a list row whose branch id is replaced by a branch
 * name. The raw array is kept so that a tapped row can open the order detail screen with the
 * unmodified order. A progress dialog marks a request in flight; while mDialog is non-null, a
 * second request is blocked and back only dismisses the dialog.
 */
package com.oblanor.sword.shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.Constants;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.CommonSimpleAdapter;
import com.oblanor.sword.order.OrderDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class MemberLogActivity extends Activity implements
		BCHttpResultInterface, AdapterView.OnItemClickListener {

	private final static String TAG = MemberLogActivity.class.getSimpleName();
	private ListView mListView;
	private SimpleAdapter mAdapter;
	private TextView mTips;
	/**
	 * Rows shown by the adapter; this list is cleared and refilled in place, so the adapter keeps
	 * its reference to it.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Raw reply array, in the same order as mData and indexed by list position on tap.
	 */
	private JSONArray mOrderLog;
	private JSONObject mSelf;

	protected ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_member_log);
		Intent intent = this.getIntent();
		try {
			this.mSelf = JSON.parseObject(intent.getStringExtra("data"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.mTips = (TextView) this.findViewById(R.id.tips);
		this.initList();
		this.getLog();
	}

	private void initList() {
		this.mListView = (ListView) this.findViewById(R.id.list);
		this.mAdapter = new CommonSimpleAdapter(MemberLogActivity.this,
				this.mData,
				R.layout.simple_list_item_shop_member_order_log_line,
				new String[] { "bid", "sn_show", "cash" }, new int[] {
						R.id.bid, R.id.sn_show, R.id.cash });

		this.mListView.setAdapter(this.mAdapter);
		// On first display mData is still empty, so the tips view shows until a non-empty reply
		// arrives.
		if (this.mData.isEmpty()) {
			this.mListView.setVisibility(View.GONE);
			this.mTips.setVisibility(View.VISIBLE);
		} else {
			this.mListView.setVisibility(View.VISIBLE);
			this.mTips.setVisibility(View.GONE);
		}
		this.mListView.setOnItemClickListener(this);

	}

	public void getLog() {
		// Only one request runs at a time: while a dialog is showing, further calls do nothing.
		if (this.mDialog == null) {
			this.waiting();

			JSONObject para = AbladeApp.getInstance().getAppid();
			para.put("exid", this.mSelf.getString("_id"));

			String url = "/shop/order.json";
			BCHttpService svc = new BCHttpService(url,
					BCHttpService.HttpRequestType.GET);
			svc.setCallback(this);
			svc.send(para);
		}
	}

	protected final void waiting() {
		Log.d(MemberLogActivity.TAG, "showWaiting");
		this.mDialog = ProgressDialog.show(this, "", Constants.loading, true);
	}

	private final void hideWaiting() {
		try {
			Log.d(MemberLogActivity.TAG, "dismiss waiting");
			if (this.mDialog != null) {
				this.mDialog.dismiss();
				this.mDialog = null;
			}
		} catch (Throwable e) {
			Log.e(MemberLogActivity.TAG, "[showWaiting]" + e.getMessage());
		}
	}

	private void procGetLogSucc(JSON data) {
		this.hideWaiting();
		try {
			this.mOrderLog = (JSONArray) data;

			// An empty reply returns before touching mData or the views, leaving rows and
			// visibility as they were.
			if (this.mOrderLog.size() == 0) {
				return;
			}

			Log.d(MemberLogActivity.TAG, this.mOrderLog.toString());
			this.mData.clear();
			for (int i = 0; i < this.mOrderLog.size(); i++) {
				JSONObject lg = this.mOrderLog.getJSONObject(i);
				HashMap<String, Object> kv = new HashMap<String, Object>();
				// Every field of the order is copied, then "bid" is overwritten; e.g. an order
				// with bid "b1" shows whatever getBranchName("b1") returns in the R.id.bid view.
				kv.putAll(lg);
				kv.put("bid", AbladeApp.getInstance().getBranchName(
						lg.getString("bid")));
				this.mData.add(kv);
			}
			Log.d(MemberLogActivity.TAG, "mData size: " + this.mData.size());
			this.mAdapter.notifyDataSetChanged();
			if (this.mData.isEmpty()) {
				this.mListView.setVisibility(View.GONE);
				this.mTips.setVisibility(View.VISIBLE);
			} else {
				this.mListView.setVisibility(View.VISIBLE);
				this.mTips.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first dismisses the waiting dialog; only a second press leaves the screen.
		if (this.mDialog != null) {
			this.hideWaiting();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void resultHandler(JSON result) {
		// hideWaiting also runs inside procGetLogSucc; that second call finds mDialog null and
		// does nothing.
		this.hideWaiting();
		this.procGetLogSucc(result);
	}

	@Override
	public void errorHandler(String errorMsg) {
		this.hideWaiting();
	}

	@Override
	public void faultHandler(String faultMsg) {
		this.hideWaiting();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		String data = this.mOrderLog.getJSONObject(arg2).toJSONString();

		Intent intent = new Intent(this, OrderDetailActivity.class);
		intent.putExtra("data", data);

		this.startActivity(intent);

	}

}
