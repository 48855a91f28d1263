/*
 * Lists the log entries of one order, whose id arrives in the "data" extra. getLog sends a GET to
 * "/order/get_logs.json" with the app id and order id, and resultHandler turns the returned array
 * into rows of user name, shortened description and formatted time. Tapping a row opens a centred
 * popup with the full description. mDialog marks a request in flight: getLog skips sending while
 * it is set, and every callback and the first back press close it. The tips view replaces the list
 * while there are no rows.
 */
package com.oblanor.sword.order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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
import com.oblanor.base.BCUtil;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.Constants;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.CommonSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderLogActivity extends Activity implements BCHttpResultInterface{
	private ListView mListView;
	private SimpleAdapter mAdapter;
	private String mId;
	private PopupWindow mPopWindow;
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String,String>> mData;
	private JSONArray mOrderLog;
	private View mPopView;
	private TextView mTips;
	private static String TAG = "OrderLogActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_log);
		
		Intent intent = getIntent();
		try{
			mId = intent.getStringExtra("data");
		}catch(Exception e){
			e.printStackTrace();
		}
		
		mData = new ArrayList<HashMap<String,String>>();
		mInflater = LayoutInflater.from(this);
		mTips = (TextView)findViewById(R.id.tips);
		initList();
		getLog();
	}
	
	private void initList(){
		mListView = (ListView) findViewById(R.id.order_log_list_view);
		mAdapter = new CommonSimpleAdapter(this, mData,
				R.layout.simple_list_item_order_log, new String[] { "name",
							"event", "time" }, new int[] { R.id.item_name,
							R.id.item_event, R.id.item_time });
		mListView.setAdapter(mAdapter);
		// mData is still empty at this point, so the tips view shows until logs arrive.
		if(mData.isEmpty()){
			mListView.setVisibility(View.GONE);
			mTips.setVisibility(View.VISIBLE);
		}else{
			mListView.setVisibility(View.VISIBLE);
			mTips.setVisibility(View.GONE);
		}
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A new popup view is inflated on each tap; the close button dismisses it and
				// clears mPopWindow.
				mPopView = mInflater.inflate(R.layout.popup_visit_log_layout, null);
				Button cnf = (Button)mPopView.findViewById(R.id.btn_close);
				cnf.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(mPopWindow != null){
							mPopWindow.dismiss();
							mPopWindow = null;
						}
					}
				});
				((TextView)mPopView.findViewById(R.id.title)).setText("订单记录");
				
				@SuppressWarnings("unchecked")
				String content = ((HashMap<String, String>)mAdapter.getItem(position)).get("desc").toString();
              	TextView body = (TextView)mPopView.findViewById(R.id.content);
              	body.setText(content);
              	mPopWindow = new PopupWindow(mPopView,  
                      LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
              	mPopWindow.setFocusable(true);    
				mPopWindow.setOutsideTouchable(true); 
				// Any touch dismisses the popup. Returning false lets the touch continue to normal
				// handling.
				mPopWindow.setTouchInterceptor(new View.OnTouchListener(){

					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						mPopWindow.dismiss();
						return false;
					}
				});
				mPopWindow.showAtLocation((View) findViewById(R.id.order_log_main), 
                       Gravity.CENTER, 0, 0);
			}
		});
	}
	
	public void getLog(){
		// A non-null mDialog means a request is pending, so a second call sends nothing.
		if (mDialog==null) {
			waiting();
			JSONObject para = AbladeApp.getInstance().getAppid();
			// Without an appid no request is sent.
			if (para == null) {
				hideWaiting();
				return;
			}
			para.put("id", mId);
			BCHttpService svc = new BCHttpService("/order/get_logs.json", BCHttpService.HttpRequestType.GET);
			svc.setCallback(this);
			svc.send(para);
		}	
	}
	
	protected ProgressDialog mDialog;
	
	protected final void waiting() {
		mDialog = ProgressDialog.show(this, "", Constants.loading, true);
	}

	private final void hideWaiting() {
		try {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		} catch (Throwable e) {
			Log.e(TAG, "[showWaiting]" + e.getMessage());
		}
	}
	
	private void procGetLogSucc(JSON data){
		hideWaiting();
		try{
			// The response must be a JSON array. Anything else throws, is caught and printed, and
			// the list stays as it was.
			mOrderLog = (JSONArray)data;
			// An empty array leaves the current rows and visibility unchanged.
			if(mOrderLog.size() != 0){
				mData.clear();  
				for (int i = 0; i < mOrderLog.size(); i++) {
					JSONObject lg = mOrderLog.getJSONObject(i);
					HashMap<String, String> kv = new HashMap<String, String>();
					kv.put("name",lg.getString("user_name"));
					// A missing "desc" shows as an empty event.
					String desc = BCUtil.getNotNullString(lg.getString("desc"));
					kv.put("desc", desc);
					// Descriptions over 10 characters show their first 8 plus "...": a
					// 12-character text shows 8 characters and the dots, while a 10-character one
					// shows whole.
					if(desc.length() > 10)
						kv.put("event", desc.substring(0, 8)+"...");
					else
						kv.put("event", desc);
					// The raw "time" value is formatted by the app before display.
					kv.put("time",AbladeApp.getInstance().getTime(lg.getString("time")));
					mData.add(kv);
				}
				mAdapter.notifyDataSetChanged();  
				if(mData.isEmpty()){
					mListView.setVisibility(View.GONE);
					mTips.setVisibility(View.VISIBLE);
				}else{
					mListView.setVisibility(View.VISIBLE);
					mTips.setVisibility(View.GONE);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// While loading, back only closes the dialog; a later press leaves the screen.
		if (mDialog != null) {
			hideWaiting();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void resultHandler(JSON result) {
		procGetLogSucc(result);
	}

	@Override
	public void errorHandler(String errorMsg) {
		// Errors and faults only close the dialog, with no message and no change to the list.
		hideWaiting();
	}

	@Override
	public void faultHandler(String faultMsg) {
		hideWaiting();
	}
}
