/*
 * Lists the phone return visits recorded for a member and shows one visit's description in a
 * popup. The member's "_id" from the "data" extra is sent as "exid" with the app id to
 * "/crm/return_visit.json". The reply comes through resultHandler, is kept as mVisitLog, and is
 * reduced to three display columns per row in mData. A tap reads the full entry from mVisitLog,
 * because the rows drop the "desc" field that the popup shows. The popup and the waiting dialog
 * are each held in a field so they can be dismissed later.
 */
package com.oblanor.sword.shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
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

import java.util.ArrayList;
import java.util.HashMap;

public class MemberVisitActivity extends Activity implements
		BCHttpResultInterface, AdapterView.OnItemClickListener {

	private final static String TAG = MemberVisitActivity.class
			.getSimpleName();
	private ListView mListView;
	private SimpleAdapter mAdapter;
	private TextView mTips;
	/**
	 * Display rows holding only the result_show, userid and updated_at keys; they are refilled in
	 * place, so the adapter keeps pointing at this list.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private JSONArray mVisitLog;
	private JSONObject mSelf;
	private View mPopView;
	private PopupWindow mPopWindow;
	/**
	 * Taken from the application context and used only to inflate the popup layout.
	 */
	private LayoutInflater mInflater;

	protected ProgressDialog mDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the order log layout, so the same list, tips and member_log_main views exist
		// here.
		this.setContentView(R.layout.activity_member_log);
		Intent intent = this.getIntent();
		try {
			this.mSelf = JSON.parseObject(intent.getStringExtra("data"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.mTips = (TextView) this.findViewById(R.id.tips);
		this.mInflater = (LayoutInflater) this.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.initList();
		this.getLog();
	}

	private void initList() {
		this.mListView = (ListView) this.findViewById(R.id.list);
		this.mAdapter = new CommonSimpleAdapter(this, this.mData,
				R.layout.simple_list_item_order_log, new String[] {
						"result_show", "userid", "updated_at" }, new int[] {
						R.id.item_name, R.id.item_event, R.id.item_time });
		this.mListView.setAdapter(this.mAdapter);
		this.mListView.setOnItemClickListener(this);
		if (this.mData.isEmpty()) {
			this.mListView.setVisibility(View.GONE);
			this.mTips.setVisibility(View.VISIBLE);
		} else {
			this.mListView.setVisibility(View.VISIBLE);
			this.mTips.setVisibility(View.GONE);
		}

	}

	public void getLog() {
		// Any dialog still showing is dismissed before a new one is shown, so a repeated call
		// replaces the dialog instead of stacking a second one; each call sends a new request.
		this.hideWaiting();
		this.waiting();

		JSONObject para = AbladeApp.getInstance().getAppid();
		para.put("exid", this.mSelf.getString("_id"));

		String url = "/crm/return_visit.json";
		BCHttpService svc = new BCHttpService(url,
				BCHttpService.HttpRequestType.GET);
		svc.setCallback(this);
		svc.send(para);
	}

	protected final void waiting() {
		Log.d(MemberVisitActivity.TAG, "showWaiting");
		this.mDialog = ProgressDialog.show(this, "", Constants.loading, true);
	}

	private final void hideWaiting() {
		try {
			Log.d(MemberVisitActivity.TAG, "dismiss waiting");
			if (this.mDialog != null) {
				this.mDialog.dismiss();
				this.mDialog = null;
			}
		} catch (Throwable e) {
			Log.e(MemberVisitActivity.TAG, "[showWaiting]" + e.getMessage());
		}
	}

	private void procGetLogSucc(JSON data) {
		this.hideWaiting();
		Log.d(MemberVisitActivity.TAG, data.toString());
		try {
			this.mVisitLog = (JSONArray) data;

			// An empty reply leaves rows and visibility as they were.
			if (this.mVisitLog.size() == 0) {
				return;
			}

			this.mData.clear();
			for (int i = 0; i < this.mVisitLog.size(); i++) {
				JSONObject lg = this.mVisitLog.getJSONObject(i);
				HashMap<String, Object> kv = new HashMap<String, Object>();
				kv.put("result_show", lg.getString("result_show"));
				// The user id is shown as the name getUserNameById returns and the timestamp as
				// the text getTime returns, so the raw values live only in mVisitLog.
				kv.put("userid", AbladeApp.getInstance().getUserNameById(
						lg.getString("userid")));
				kv.put("updated_at", AbladeApp.getInstance().getTime(
						lg.getString("updated_at")));
				this.mData.add(kv);

			}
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
	protected void onDestroy() {
		super.onDestroy();
		// Back may finish the screen, or its tab host, while the record popup is still open.
		if (this.mPopWindow != null) {
			this.mPopWindow.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first dismisses the waiting dialog; a later press leaves the screen.
		if (this.mDialog != null) {
			this.hideWaiting();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void resultHandler(JSON result) {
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
		// arg2 indexes mVisitLog directly; mData rows are built one per entry in the same order,
		// so positions match.
		JSONObject obj = this.mVisitLog.getJSONObject(arg2);

		// The popup view is inflated anew on each tap with no parent, and mPopWindow is replaced
		// by the new window.
		this.mPopView = this.mInflater.inflate(
				R.layout.popup_visit_log_layout, null); // 自定义布局
		Button btnClose = (Button) this.mPopView.findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Because the field is cleared after dismissing, onDestroy has no window left to
				// dismiss.
				if (MemberVisitActivity.this.mPopWindow != null) {
					MemberVisitActivity.this.mPopWindow.dismiss();
					MemberVisitActivity.this.mPopWindow = null;
				}

			}
		});

		String content = obj.getString("desc");
		TextView body = (TextView) this.mPopView.findViewById(R.id.content);
		body.setText(content);
		this.mPopWindow = new PopupWindow(this.mPopView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Not focusable, so key events such as back still go to the activity instead of the popup.
		this.mPopWindow.setFocusable(false);
		this.mPopWindow.setOutsideTouchable(true);
		this.mPopWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Any touch dismisses the popup; returning false lets the touch continue to its
				// normal handling.
				MemberVisitActivity.this.mPopWindow.dismiss();
				return false;
			}
		});
		// Anchored to the screen's root view, centered horizontally, with zero offsets.
		this.mPopWindow.showAtLocation((View) this.findViewById(R.id.member_log_main),
				Gravity.CENTER_HORIZONTAL, 0, 0);
	}

}
