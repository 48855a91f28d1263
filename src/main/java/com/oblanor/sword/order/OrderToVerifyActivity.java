/*
 * Displays one order, passed as JSON in the "data" extra, for verification. It shows a header with
 * customer, branch, user, times and amount due, followed by a list of the order's lines. Before
 * verification, tapping a line opens OrderModifyActivity for a result, and onActivityResult merges
 * the edited or deleted line back into both the order JSON and the adapter's row list, then
 * recomputes need_pay. The verify button posts verify_status 2. On any successful response, or
 * when the order already arrives with verify_status "2", procVerifySucc hides the button and swaps
 * in a read-only list whose taps show a detail popup.
 */
package com.oblanor.sword.order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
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

public class OrderToVerifyActivity extends Activity implements BCHttpResultInterface {

	private Button verifyBtn;
	/**
	 * Backing list for the adapter, with one map per order line copied from the order's "lines"
	 * array; edits must update both this list and the JSON.
	 */
	private ArrayList<Map<String, Object>> mLineData;
	private SimpleAdapter mAdapter;
	/**
	 * Order parsed from the "data" extra; the header reads from it, and need_pay and lines are
	 * rewritten in it after edits.
	 */
	private JSONObject mToVerifiedOrder;
	private LayoutInflater mInflater;
	private ListView mLineListView;	
	/**
	 * Keys shown in each row, matched in order to the name, price and number views.
	 */
	private String[] mLineShowKeys = { "name", "price", "num" };	
	protected ProgressDialog mDialog;
	/**
	 * At most one detail popup is kept; showItemDetail, its confirm button and onBackPressed
	 * dismiss it and clear this field.
	 */
	private PopupWindow mPopWindow;
	private View mPopView;
	private static String TAG = "OrderToVerifyActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_to_verify);
		Intent intent = getIntent();
		try {
			String mStrOrder = intent.getStringExtra("data");
			mToVerifiedOrder = JSON.parseObject(mStrOrder);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		mLineData = new ArrayList<Map<String, Object>>();
		mInflater = (LayoutInflater) getApplicationContext().getSystemService(
				LAYOUT_INFLATER_SERVICE);
		// initLineList assigns mLineListView and verifyBtn, so it must run before initListListener
		// and before any procVerifySucc call.
		initLineList();
		initListListener();	
		initHeaderSection();
		if (mToVerifiedOrder.containsKey("verify_status")) {
			try {
				// verify_status is compared as text, so a numeric 2 and the string "2" both match;
				// this is the value the verify button sends, so such an order opens directly in
				// verified mode.
				if (mToVerifiedOrder.get("verify_status").toString().equals("2")) {					
					procVerifySucc();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		

	}

	/**
	 * Fills the header from the order JSON, formatting times and the amount through AbladeApp
	 * helpers and mapping bid and userid to display names; updateDataSrc calls it again after
	 * need_pay changes.
	 */
	private void updateHeadData() throws JSONException{
		String send_time_t = mToVerifiedOrder.getString("send_time");
		String create_time_t = mToVerifiedOrder.getString("created_at");
		TextView c_name = (TextView) findViewById(R.id.c_name);
		TextView addr = (TextView) findViewById(R.id.addr);
		TextView mob = (TextView) findViewById(R.id.mob);
		TextView send_time = (TextView) findViewById(R.id.send_time);
		c_name.setText(mToVerifiedOrder.getString("c_name"));
		addr.setText(mToVerifiedOrder.getString("addr"));
		mob.setText(mToVerifiedOrder.getString("mob"));
		send_time.setText(AbladeApp.getInstance().getMMDD(send_time_t));
		
		TextView bid = (TextView) findViewById(R.id.bid);
		TextView userid = (TextView) findViewById(R.id.userid);
		TextView create_time = (TextView) findViewById(R.id.create_time);
		TextView need_pay = (TextView) findViewById(R.id.need_pay);
		bid.setText(AbladeApp.getInstance().getBranchName(mToVerifiedOrder.getString("bid")));
		userid.setText(AbladeApp.getInstance().getUserNameById(mToVerifiedOrder.getString("userid")));
		create_time.setText(AbladeApp.getInstance().getTime(create_time_t));
		need_pay.setText("￥"+AbladeApp.getInstance().getDigital(mToVerifiedOrder.getString("need_pay")));
	}

	/**
	 * Any exception while filling the header is only printed, so the header may be left partly
	 * filled.
	 */
	private void initHeaderSection(){
		try {
			updateHeadData();
		} catch (Exception e) {						
			e.printStackTrace();
		} 		
	}
	
	/**
	 * Clears and refills mLineData in place, copying each line object's entries into a fresh
	 * HashMap; the click handlers rely on the rows being HashMaps when they cast them.
	 */
	private void updateLineData() throws JSONException {		
		mLineData.clear();
		JSONArray lines = mToVerifiedOrder.getJSONArray("lines");
		for(int i = 0; i < lines.size(); i++) {
			Map<String, Object> kv = new HashMap<String, Object>();
			kv.putAll(lines.getJSONObject(i));
			mLineData.add(kv);
		}
	}

	/**
	 * Uses the purchased-item row layout for the editable state; setVerifiedList later replaces
	 * the adapter with the verified-order row layout over the same mLineData.
	 */
	private void initLineList() {
		
		try {
			updateLineData();
			mLineListView = (ListView) findViewById(R.id.to_verified_list_view);
			verifyBtn = (Button) findViewById(R.id.btn_verify_order);
			initVerifyBtn();
			mAdapter = new SimpleAdapter(this, mLineData, R.layout.simple_list_item_purchased, mLineShowKeys, new int[]{R.id.item_name, R.id.item_price, R.id.item_number});
			mLineListView.setAdapter(mAdapter);
			AbladeApp.getInstance().setListViewHeightBasedOnChildren(mLineListView, 46);
		} catch (Exception e) {			
			e.printStackTrace();
		} 
		
	}
	
	/**
	 * Switches the list to read-only mode with a new adapter over the same data and a click
	 * listener that replaces the one from initListListener, opening the detail popup instead of
	 * the edit screen.
	 */
	private void setVerifiedList() {
		try {
			mAdapter = null;
			mAdapter = new SimpleAdapter(this, mLineData, R.layout.simple_list_item_verified_order, mLineShowKeys, new int[]{R.id.item_name, R.id.item_price, R.id.item_number});
			mLineListView.setAdapter(mAdapter);
		} catch (Exception e) {			
			e.printStackTrace();
		}
		mLineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				try {
					// Positions below the header count belong to header views, not to lines.
					if (position >= mLineListView.getHeaderViewsCount()) {				
						HashMap<String, Object> kv = (HashMap<String, Object>) mLineListView.getItemAtPosition(position);
						showItemDetail(kv);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		AbladeApp.getInstance().setListViewHeightBasedOnChildren(mLineListView, 46);
	}
	
	/**
	 * Dismisses any open popup first, then inflates a new one, fills it from the row map and
	 * centers it horizontally over the main layout. Keys missing from the row leave their views at
	 * the layout's default.
	 */
	private void showItemDetail(HashMap<String, Object> item) {
		if (mPopWindow != null) {
			mPopWindow.dismiss();
			mPopWindow = null;
		}	
		mPopView = mInflater.inflate(R.layout.popup_verified_detail_layout,
				null);
		Button cnf = (Button)mPopView.findViewById(R.id.item_detail_cnf);
		cnf.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mPopWindow != null) {
					mPopWindow.dismiss();
					mPopWindow = null;
				};
			}
		});
		TextView name = (TextView)mPopView.findViewById(R.id.item_detail_name);
		TextView code = (TextView)mPopView.findViewById(R.id.item_detail_code);		
		TextView spec = (TextView)mPopView.findViewById(R.id.item_detail_spec);
		TextView color = (TextView)mPopView.findViewById(R.id.item_detail_color);
		TextView price = (TextView)mPopView.findViewById(R.id.item_detail_price);
		TextView num = (TextView)mPopView.findViewById(R.id.item_detail_number);
		try {
			if (item.containsKey("name"))
				name.setText(item.get("name").toString());
			if (item.containsKey("code"))
				code.setText(item.get("code").toString());
			if (item.containsKey("spec"))
				spec.setText(item.get("spec").toString());		
			if (item.containsKey("color"))
				color.setText(item.get("color").toString());		
			if (item.containsKey("price"))
				price.setText("￥"+item.get("price").toString());		
			if (item.containsKey("num"))
				num.setText(item.get("num").toString());				
		} catch (JSONException e) {		
			e.printStackTrace();
		}
		mPopWindow = new PopupWindow(mPopView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Focusable so the popup receives input; the confirm button or onBackPressed closes it.
		mPopWindow.setFocusable(true);
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.setAnimationStyle(R.style.AnimationPopup);
		mPopWindow.showAtLocation((View) findViewById(R.id.order_to_verify_main), Gravity.CENTER_HORIZONTAL, 0, 0);
		
	}
	
	/**
	 * Edit mode: the tapped row's _id is matched against the order's lines array, and that JSON
	 * line is passed as the "line" extra, with the order id as "post_id", to OrderModifyActivity.
	 */
	private void initListListener() {
		mLineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				
				try {
										
					if (position >= mLineListView.getHeaderViewsCount()) {				
						HashMap<String, Object> kv = (HashMap<String, Object>) mLineListView.getItemAtPosition(position);
						String _id = (String) kv.get("_id");					
						Intent intent = new Intent(OrderToVerifyActivity.this, OrderModifyActivity.class);
						intent.putExtra("post_id", mToVerifiedOrder.getString("_id"));
						JSONArray lines = mToVerifiedOrder
								.getJSONArray("lines");
						for (int i = 0; i < lines.size(); i++) {
							if (lines.getJSONObject(i).get("_id")
									.equals(_id)) {
								intent.putExtra("line", lines.getJSONObject(i)
										.toString());
								break;
							}
						}
						startActivityForResult(intent,0); // result handled in onActivityResult
					}
				} catch (Exception e) {					
					e.printStackTrace();
				}
			
			}

		});

	}

	/**
	 * Posts the order id with verify_status 2 and resource "HdOrder", added to the body returned
	 * by getAppid. The cart clearing at the end runs once, when the list is set up, not on each
	 * click.
	 */
	private void initVerifyBtn() {
		verifyBtn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				JSONObject body = AbladeApp.getInstance().getAppid();
				try {
					body.put("id", mToVerifiedOrder.getString("_id"));
					body.put("verify_status", 2);
					body.put("resource", "HdOrder");
					BCHttpService svc = new BCHttpService("/verify/verify.json", BCHttpService.HttpRequestType.POST);
					svc.setCallback(OrderToVerifyActivity.this);
					svc.send(body);
					waiting();
				} catch (JSONException e) {					
					e.printStackTrace();
				}
			}
		});
		AbladeApp.getInstance().clearmCart();
	}
	
	
	/**
	 * Creates a dialog only if mDialog is empty, so a second call does not stack another one.
	 */
	protected final void waiting() {
		if (null == mDialog) {
			mDialog = ProgressDialog.show(this, "", Constants.loading, true);
		}
	}
	
	private final void hideWaiting(){
		try {
			if (null != mDialog) {
				mDialog.dismiss();
				mDialog = null;				
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Applies an edit result to mLineData: quantity 0 removes the matching row, and otherwise num
	 * and price are stored as strings. The loop breaks right after the first match, so removing
	 * during iteration ends it immediately.
	 */
	private void updateDataSrc(String line_id, int num, float price){
		
		for (Map<String, Object> kv : mLineData) {
			if (kv.get("_id").toString().equals(line_id)) {
				if (num == 0) {
					mLineData.remove(kv);
				} else {
					kv.put("num", ""+num);
					kv.put("price", ""+price);
				}
				break;
			}
		}
		// need_pay is recalculated from the remaining lines less the deposit (first_pay), e.g.
		// 2 × 3.5 + 1 × 10 - 5 = 12.0.
		float money = -mToVerifiedOrder.getFloatValue("first_pay");
		for (Map<String, Object> kv : mLineData) {
			int n = Integer.parseInt(kv.get("num").toString());
			float p = Float.parseFloat(kv.get("price").toString());
			money += n*p;
		}
		try {
			mToVerifiedOrder.put("need_pay", money);
		} catch (JSONException e) {		
			e.printStackTrace();
		}
		// The adapter is notified after mLineData changes, then the list height and the header,
		// with the new need_pay, are refreshed.
		mAdapter.notifyDataSetChanged();
		AbladeApp.getInstance().setListViewHeightBasedOnChildren(mLineListView, 46);

		updateHeadData();
	}

	/**
	 * Replaces the line with the same _id in the order's lines array, so a later edit of that row
	 * starts from the updated JSON.
	 */
	public void updateline(JSONObject line) {
		JSONArray lines = mToVerifiedOrder.getJSONArray("lines");
		for (int i = 0; i < lines.size(); i++) {
			if (lines.getJSONObject(i).get("_id").equals(line.getString("_id"))) {
				lines.set(i, line);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
		super.onActivityResult(requestCode, resultCode, data);
		// Only non-cancelled results carry the "data" extra; OrderModifyActivity sets RESULT_OK
		// with the edited line, including num 0 for a delete.
		if (resultCode != RESULT_CANCELED) {		
			String line_str = data.getStringExtra("data");
			JSONObject line = JSON.parseObject(line_str);		
			updateline(line);
			// Both copies are updated: updateline replaces the JSON line, and updateDataSrc
			// adjusts the displayed rows and need_pay.
			updateDataSrc(line.getString("_id"), line.getIntValue("num"), line.getFloatValue("price"));
			
		}
		
	}


	/**
	 * Called from onCreate for orders that are already verified and from resultHandler after a
	 * verify request; in the first case no dialog exists, so hideWaiting does nothing.
	 */
	private void procVerifySucc() {
		hideWaiting();
		verifyBtn.setVisibility(View.GONE);
		setVerifiedList();		
		AbladeApp.getInstance().clearmCart();
	}
	
	@Override
	public void onBackPressed() {
		if (mPopWindow != null) {
			mPopWindow.dismiss();
			mPopWindow = null;
		} else {
			super.onBackPressed();
		}
	}


	@Override
	public void resultHandler(JSON result) {
		result.toJSONString();		
		procVerifySucc();
	}



	@Override
	public void errorHandler(String errorMsg) {
		hideWaiting();
	}


	@Override
	public void faultHandler(String faultMsg) {
		hideWaiting();
	}
}
