/*
 * Hosts a member's three screens as tabs. The "data" extra is passed unchanged to the detail,
 * order log and visit log activities, and each of them parses it on its own. This activity parses
 * it only to show the member name in the title. After the tabs are added, every tab indicator is
 * restyled in one loop.
 */
package com.oblanor.sword.shop;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.sword.R;

public class MemberTabActivity extends TabActivity {

	private final static String TAG = MemberTabActivity.class.getSimpleName();
	private TabHost tabHost;

	/**
	 * Raw member JSON string, forwarded as is to every tab's intent.
	 */
	String mData;
	private JSONObject mCustomer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_order_verify_tab);

		this.mData = this.getIntent().getStringExtra("data");
		this.mCustomer = JSON.parseObject(this.mData);

		this.tabHost = this.getTabHost();

		Intent intent_detail;
		Intent intent_record;
		Intent intent_visit;
		TabHost.TabSpec tab_detail;
		TabHost.TabSpec tab_record;
		TabHost.TabSpec tab_visit;
		try {
			intent_detail = new Intent().setClass(this,
					MemberDetailActivity.class);
			intent_detail.putExtra("data", this.mData);
			tab_detail = this.tabHost
					.newTabSpec("member_detail")
					.setIndicator("会员信息")
					.setContent(intent_detail);
			this.tabHost.addTab(tab_detail);

			intent_record = new Intent(this, MemberLogActivity.class);
			intent_record.putExtra("data", this.mData);
			tab_record = this.tabHost.newTabSpec("order_log")
					.setIndicator("消费记录").setContent(intent_record);
			this.tabHost.addTab(tab_record);

			intent_visit = new Intent(this, MemberVisitActivity.class);
			intent_visit.putExtra("data", this.mData);
			tab_visit = this.tabHost.newTabSpec("visit_log")
					.setIndicator("电话回访").setContent(intent_visit);
			this.tabHost.addTab(tab_visit);

			TabWidget tabWidget = this.tabHost.getTabWidget();
			// The loop runs after all three addTab calls, so it styles each indicator; a tab added
			// after it would keep the default look.
			for (int i = 0; i < tabWidget.getChildCount(); i++) {
				View child = tabWidget.getChildAt(i);
				TextView tv = (TextView) child
						.findViewById(android.R.id.title);

				tv.setTextColor(this.getResources().getColor(R.color.black));
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv
						.getLayoutParams();

				// A value of 0 removes the bottom-alignment rule, so the title is centered in the
				// indicator instead of sitting at its bottom.
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);

				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

				// The indicator fills the tab widget's height, so the radio_btn background covers
				// the whole tab.
				child.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
				child.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.radio_btn));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.tabHost
				.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
					@Override
					public void onTabChanged(String tabId) {
						Log.d(MemberTabActivity.TAG, "tabid " + tabId);
					}
				});

		this.initTitle();
	}

	private void initTitle() {
		TextView title = (TextView) this.findViewById(R.id.title_name);

		try {
			title.setText("会员: " + this.mCustomer.getString("c_name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Public with a single View parameter, the signature a layout onClick handler needs; it routes
	 * to the normal back handling.
	 */
	public void onBackClick(View v) {
		this.onBackPressed();
	}

}
