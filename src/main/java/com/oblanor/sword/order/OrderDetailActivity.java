/*
 * Displays one order received as a JSON string in the "data" extra: a header with customer,
 * mobile, branch, user, time and amount, a list of the order's lines, and a popup with a line's
 * details when a row is tapped. onCreate parses the order into mOrder and builds the line list. If
 * the order has a non-empty exid, it fetches that customer's name before filling the header;
 * otherwise it fills the header straight away. mOrder is shared by every step: the refresh button
 * refetches the whole order into it, the visit-back screens receive it with c_name added, and a
 * RESULT_OK reply replaces it.
 */
package com.oblanor.sword.order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.Constants;
import com.oblanor.sword.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the detail of an order and its lines.
 */
public class OrderDetailActivity extends Activity implements BCHttpResultInterface {
	private static String TAG = "OrderDetailActivity";
	private ListView mLineListView;
	private ListView footerListView;
	
	private LayoutInflater mInflater;

	/**
	 * Keys read from each line map, paired in order with the row views item_name, item_price and
	 * item_number.
	 */
	private String[] mLineShowKeys = { "name", "price", "num" };

	protected ProgressDialog mDialog;

	private JSONObject mOrder;
	private ArrayList<Map<String, Object>> mLineData;
	private ArrayList<Map<String, Object>> mVisitbackData;
	
	private SimpleAdapter mAdapter;
	private SimpleAdapter mFooterAdapter;
	private View mPopView;
	private PopupWindow mPopWindow;

	private ProgressBar mProgressBar;
	private ImageView mRefreshBtn;

	/**
	 * Shown as the customer name until fetchMember succeeds, and written into mOrder as c_name
	 * before a visit-back screen is opened.
	 */
	private String mMemberName = "-";
	
	private String[] mLineShowVisibak = { "title"};

	/**
	 * Set only when the order has a non-empty exid; updateHeadData uses it to show or hide the
	 * add-visit-back button.
	 */
	private boolean isOrderOwnCustomer = false; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_order_detail);

		Intent intent = getIntent();
		try {
			String mStrOrder = intent.getStringExtra("data");
			mOrder = JSON.parseObject(mStrOrder);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both lists must exist before the init calls below, because the adapters are bound to
		// these same list objects.
		mLineData = new ArrayList<Map<String, Object>>();
		mVisitbackData = new ArrayList<Map<String, Object>>();
		mInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);

		// The order matters: initItemList uses the mLineListView found in initLineList, and
		// initRefreshBtn must run before fetchMember, because waiting() uses mProgressBar and
		// mRefreshBtn.
		initLineList();
		initItemList();
		initRefreshBtn();
		initVisitback();
		/* 客户 name 并且本次订单对应本次客户信息 */
		if( (mOrder.getString("exid") !=null && !"".equals(mOrder.getString("exid")) ))
		{
			isOrderOwnCustomer = true;
			fetchMember(mOrder.getString("exid")); // 请求客户信息
		}else {
			updateHeadData();
		}
	}

	/**
	 * The visit-back footer is added only when the order carries a non-empty v_rate. This runs
	 * again after the add screen returns an updated order.
	 */
	private void initVisitback() {
		boolean exist = false;
		//添加拜访记录
		if(mOrder.getString("v_rate") !=null && !"".equals(mOrder.getString("v_rate")) ){
			exist = true;
		}
		
		if(exist)
		{
			initVisitbackList();
		}
	}

	/* 请求顾客信息 */
	private void fetchMember(String id) {
		// Every path below calls hideWaiting and then updateHeadData, so the header is always
		// filled. If the request fails, the name stays "-".
		waiting();
		JSONObject para = AbladeApp.getInstance().getAppid();
		if (para != null) {
			// For example, exid "42" gives "/crm/custom/show/42.json".
			String url = "/crm/custom/show/" + id + ".json";
			BCHttpService svc = new BCHttpService(url, BCHttpService.HttpRequestType.GET);
			svc.setCallback(new BCHttpResultInterface() {
				@Override
				public void resultHandler(JSON result) {
					hideWaiting();
					JSONObject customer = (JSONObject) result;
					mMemberName = customer.getString("c_name");
					updateHeadData();
				}

				@Override
				public void errorHandler(String errorMsg) {
					hideWaiting();
					updateHeadData();
				}

				@Override
				public void faultHandler(String faultMsg) {
					hideWaiting();
					updateHeadData();
				}
			});
			svc.send(para);
		} else {
			// Without an appid no request is sent: the header is filled as on a failure.
			hideWaiting();
			updateHeadData();
		}
	}

	// 初始化【拜访记录列表】
	private void initVisitbackList() {
		// The null check adds the single title row only once, so later calls from onActivityResult
		// do not duplicate it.
		if (footerListView == null) {
			Map<String, Object> kv = new HashMap<String, Object>();
			kv.put("title", this.getApplicationContext().getResources()
					.getString(R.string.visitbacktitle));
			mVisitbackData.add(kv);

			footerListView = (ListView) findViewById(R.id.list_view_visitback_footer);
			mFooterAdapter = new SimpleAdapter(this, mVisitbackData,
					R.layout.simple_list_item_visitback_line, mLineShowVisibak,
					new int[] { R.id.visitback_title });
			footerListView.setVisibility(View.VISIBLE);
			footerListView.setAdapter(mFooterAdapter);
			footerListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View v, int position, long id) {
							try {
								Log.d(TAG, "position " + position);
								// Rows below getHeaderViewsCount are header views; only the data
								// row opens the view screen.
								if (position >= footerListView
										.getHeaderViewsCount()) {
									onViewVisitBack();
								}
							} catch (Exception e) {
								Log.e(TAG, e.getMessage());
							}
						}
					});

			if (mFooterAdapter != null) {
				mFooterAdapter.notifyDataSetChanged();
			}
			AbladeApp.getInstance().setListViewHeightBasedOnChildren(footerListView, 46);
		}
	}

	/**
	 * Reads created_at, mob, bid, userid and cash from mOrder, and maps the branch and user ids to
	 * names through app helpers. The customer name comes from mMemberName, not from the order.
	 */
	private void updateHeadData() throws JSONException {
		String create_time_t = mOrder.getString("created_at");
		TextView c_name = (TextView) findViewById(R.id.c_name);
		TextView mob = (TextView) findViewById(R.id.mob);
		Button visitBackBtn = (Button) findViewById(R.id.btn_addvisitback);
		visitBackBtn.setVisibility(isOrderOwnCustomer?View.VISIBLE:View.GONE);
		c_name.setText(mMemberName);
		mob.setText(mOrder.getString("mob"));

		TextView bid = (TextView) findViewById(R.id.bid);
		TextView userid = (TextView) findViewById(R.id.userid);
		TextView create_time = (TextView) findViewById(R.id.create_time);
		TextView need_pay = (TextView) findViewById(R.id.need_pay);

        bid.setText(AbladeApp.getInstance().getBranchName(mOrder.getString("bid")));
		userid.setText(AbladeApp.getInstance().getUserNameById( mOrder.getString("userid")));
		create_time.setText(AbladeApp.getInstance().getTime( create_time_t));
		// The amount comes from the order's cash field, not from need_pay.
		need_pay.setText("￥" + mOrder.getString("cash"));
	}

	/**
	 * Clears and refills mLineData in place, copying each element of "lines" into a new HashMap.
	 * Refilling in place keeps the list the adapter already holds, so notifyDataSetChanged shows
	 * the new rows.
	 */
	private void updateLineData() throws JSONException {
		mLineData.clear();
		JSONArray lines = mOrder.getJSONArray("lines");
		for (int i = 0; i < lines.size(); i++) {
			Map<String, Object> kv = new HashMap<String, Object>();
			kv.putAll(lines.getJSONObject(i));
			mLineData.add(kv);
		}
		Log.d(TAG, "mLineData size " + mLineData.size());
	}

	// 初始化订单列表
	private void initLineList() {
		try {
			updateLineData();

			mLineListView = (ListView) findViewById(R.id.to_verified_list_view);
			mAdapter = new SimpleAdapter(this, mLineData,
					R.layout.simple_list_item_purchased, mLineShowKeys, new int[] {
							R.id.item_name, R.id.item_price, R.id.item_number });
			mLineListView.setAdapter(mAdapter);

			AbladeApp.getInstance().setListViewHeightBasedOnChildren(
					mLineListView, 46);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initItemList() {
		try {
			// Replaces the adapter built in initLineList with one that uses the verified-order row
			// layout over the same mLineData; mAdapter ends up as this adapter.
			mAdapter = null;
			mAdapter = new SimpleAdapter(this, mLineData,
					R.layout.simple_list_item_verified_order, mLineShowKeys,
					new int[] { R.id.item_name, R.id.item_price,
							R.id.item_number });
			mLineListView.setAdapter(mAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mLineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				try {
					if (position >= mLineListView.getHeaderViewsCount()) {
						// The cast holds because updateLineData stores HashMap instances.
						HashMap<String, Object> kv = (HashMap<String, Object>) mLineListView.getItemAtPosition(position);
						showItemDetail(kv);
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
			}
		});
	}

	private void showItemDetail(HashMap<String, Object> item) {

		// Only one popup exists at a time; any previous one is dismissed before a new view is
		// inflated.
		if (mPopWindow != null) {
			mPopWindow.dismiss();
			mPopWindow = null;
		}
		mPopView = mInflater.inflate(R.layout.popup_verified_detail_layout,	null);
		Button cnf = (Button) mPopView.findViewById(R.id.item_detail_cnf);
		cnf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPopWindow != null) {
					mPopWindow.dismiss();
					mPopWindow = null;
				}
			}
		});

		TextView name = (TextView) mPopView.findViewById(R.id.item_detail_name);
		TextView code = (TextView) mPopView.findViewById(R.id.item_detail_code);
		TextView spec = (TextView) mPopView.findViewById(R.id.item_detail_spec);
		TextView color = (TextView) mPopView.findViewById(R.id.item_detail_color);
		TextView price = (TextView) mPopView.findViewById(R.id.item_detail_price);
		TextView num = (TextView) mPopView.findViewById(R.id.item_detail_number);

		try {
			// Each field is set only when its key exists, so a missing key leaves the layout's
			// default text.
			if (item.containsKey("name")) {
				name.setText(item.get("name").toString());
			}

			if (item.containsKey("code")) {
				code.setText(item.get("code").toString());
			}

			if (item.containsKey("spec")) {
				spec.setText(item.get("spec").toString());
			}

			if (item.containsKey("color")) {
				color.setText(item.get("color").toString());
			}

			if (item.containsKey("price")) {
				price.setText("￥" + item.get("price").toString());
			}

			if (item.containsKey("num")) {
				num.setText(item.get("num").toString());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		mPopWindow = new PopupWindow(mPopView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopWindow.setFocusable(true);
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.setAnimationStyle(R.style.AnimationPopup);
		// Anchored to the main layout, centred horizontally, with zero offsets.
		mPopWindow.showAtLocation((View) findViewById(R.id.order_to_verify_main), Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/*
	 * UI waiting and hide
	 */
	protected void initRefreshBtn() {
		mProgressBar = (ProgressBar) this.findViewById(R.id.refresh_progress);
		mRefreshBtn  = (ImageView)  this.findViewById(R.id.refresh_btn);
	}

	/**
	 * Adds the fetched customer name to mOrder before serialising it. The reply to request code 0
	 * is handled in onActivityResult.
	 */
	public void onVisitBack(View view) {
		Intent visitBackIntent = new Intent(this, OrderDetailVisitBack.class);
		mOrder.put("c_name", mMemberName);
		visitBackIntent.putExtra("data", mOrder.toJSONString());
		startActivityForResult(visitBackIntent, 0);
	}

	public void onViewVisitBack() {
		Intent visitBackIntent = new Intent(this,  OrderDetailViewVisitBack.class);
		mOrder.put("c_name", mMemberName);
		visitBackIntent.putExtra("data", mOrder.toJSONString());
		startActivity(visitBackIntent);
	}
	
	protected void waiting() {
		
		mProgressBar.setVisibility(View.VISIBLE);
		mRefreshBtn.setVisibility(View.GONE);
		// The dialog is created only once; calling waiting() while it is showing reuses it.
		if (mDialog == null) {
			mDialog = ProgressDialog.show(this, "", Constants.loading, true);
			mDialog.setIndeterminate(true);
		}
	}

	/**
	 * Can be called when nothing is showing: the null check skips the dismissal, and any throwable
	 * is printed and swallowed.
	 */
	private final void hideWaiting() {
		try {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			
			mProgressBar.setVisibility(View.GONE);
			mRefreshBtn.setVisibility(View.VISIBLE);
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog and popup are dismissed before super.onDestroy so no window stays attached to
		// the finished activity.
		hideWaiting();
		if (mPopWindow != null) {
			mPopWindow.dismiss();
			mPopWindow = null;
		}
		super.onDestroy();
	}

	/**
	 * Finds the line by _id. A num of 0 removes it; any other value overwrites num and price as
	 * strings. The break right after remove stops the for-each before the iterator is touched
	 * again.
	 */
	private void updateDataSrc(String line_id, int num, float price) {
		for (Map<String, Object> kv : mLineData) {
			if (!kv.get("_id").toString().equals(line_id)) {
				continue;
			}
			
			if (num == 0) {
				mLineData.remove(kv);
			} else {
				kv.put("num", "" + num);
				kv.put("price", "" + price);
			}
			break;
		}

		// calculate need_pay
		float money = 0.00f;
		// Recomputes the total as the sum of num × price. For example, lines (2, 3.5) and (1, 10)
		// give 17.0, which is stored as need_pay.
		for (Map<String, Object> kv : mLineData) {
			int n = Integer.parseInt(kv.get("num").toString());
			float p = Float.parseFloat(kv.get("price").toString());
			money += n * p;
		}
		try {
			mOrder.put("need_pay", money);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// notice list view for updated datasrc
		mAdapter.notifyDataSetChanged();

		AbladeApp.getInstance().setListViewHeightBasedOnChildren(mLineListView, 46);

		updateHeadData();
	}

	/**
	 * Replaces the first element of mOrder's "lines" whose _id matches the given line. mLineData
	 * and the list on screen are not refreshed here.
	 */
	public void updateline(JSONObject line) {
		JSONArray lines = mOrder.getJSONArray("lines");
		for (int i = 0; i < lines.size(); i++) {
			if( lines.getJSONObject(i).get("_id").equals(line.getString("_id")))
			{
				lines.set(i, line);
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is checked; requestCode is ignored. On RESULT_OK the order is reparsed
		// from "data", and initVisitback runs so the footer appears if v_rate is now set.
		switch (resultCode) {
		case RESULT_OK:
			String orderData = data.getExtras().getString("data");
			try {
				mOrder = JSONObject.parseObject(orderData);
			} catch (Exception e) {
				e.printStackTrace();
			}
			initVisitback();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The first back press closes an open popup; only the next one leaves the screen.
		if (mPopWindow != null) {
			mPopWindow.dismiss();
			mPopWindow = null;
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void resultHandler(JSON result) {
		hideWaiting();
		String data = result.toJSONString();
		mOrder = JSON.parseObject(data);
		updateHeadData();
		updateLineData();
		mAdapter.notifyDataSetChanged();
		AbladeApp.getInstance().setListViewHeightBasedOnChildren(mLineListView, 46);
	}

	@Override
	public void errorHandler(String errorMsg) {
		// Failures only stop the waiting indicators; mOrder and the screen keep their old data.
		hideWaiting();
	}

	@Override
	public void faultHandler(String faultMsg) {
		hideWaiting();
	}

	public void onRefresh(View v) {
		Log.d(TAG, "onRefresh");
		
		waiting();
		fetchData();
	}
	
	private void fetchData(){
		JSONObject para = AbladeApp.getInstance().getAppid();
		if (para != null) {
			// For example, _id "abc" gives "/shop/order/abc.json"; the activity itself receives
			// the callback.
			String url = "/shop/order/" + mOrder.getString("_id") + ".json";
			BCHttpService svc = new BCHttpService(url, BCHttpService.HttpRequestType.GET);
			svc.setCallback(this);
			svc.send(para);
		} else {
			hideWaiting();
		}
	}

	public void onBackClick(View v) {
		Log.d(TAG, "on back click");
		this.onBackPressed();
	}
}
