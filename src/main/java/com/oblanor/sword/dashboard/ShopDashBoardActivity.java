/*
 * Shows a pull-down list of dashboard rows fetched from "/dashboard.json", and opens a query
 * screen when one of the first four rows is tapped. loadData (first load and pull-down) and
 * onRefresh(View) (refresh icon) send a GET with the app id parameters to mReceiver. On a
 * JSONArray answer, updateData rebuilds mData; on any other answer it only posts mState. mState is
 * set before each request and sent as the message code to mUIHandler, which picks notifyDidLoad,
 * notifyDidRefresh or notifyDidMore on mPullDownView. waiting and hideWaiting swap the progress
 * bar and the refresh icon around each request.
 */
package com.oblanor.sword.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.ColoredSimpleAdapter;
import com.oblanor.sword.comp.PullDownLstContainer;

import java.util.ArrayList;
import java.util.HashMap;

public class ShopDashBoardActivity extends Activity implements PullDownLstContainer.OnPullDownListener, AdapterView.OnItemClickListener {

	private static String TAG = "ShopDashBoardActivity";
	
	private PullDownLstContainer mPullDownView;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private ImageView mRefreshBtn;
    
    private BCHttpResultInterface mReceiver;
    
	ArrayList<HashMap<String, String>> mData = null;
	SimpleAdapter mAdapter;	
	/**
	 * mKeys and mIds pair by index, so key "t2" fills view R.id.t2. updateData puts t1 to t4 and
	 * v2 to v4, but never v1.
	 */
	private String[] mKeys = {"t1","v1","t2","v2","t3","v3","t4","v4"};
	private int[] mIds = {R.id.t1, R.id.v1,R.id.t2, R.id.v2,R.id.t3, R.id.v3,R.id.t4, R.id.v4};
	
	/**
	 * Holds the last array answer from the server; updateData reads it and resultHandler replaces
	 * it.
	 */
	private JSONArray mDashItems;
	/**
	 * Tells mUIHandler which pull-down completion to report. It is set before each request, and
	 * its value is used as the message code.
	 */
	private int mState;
	private final static int DB_DID_LOAD_DATA = 0;
	private final static int DB_DID_REFRESH = 1;
	private final static int DB_DID_MORE = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashbd);
		Log.d(TAG, " onCreate ");
		
		mData = new ArrayList<HashMap<String,String>>();
		// The adapter wraps mData itself, so updateData must clear and refill this same list
		// rather than replace it, or notifyDataSetChanged would not show the new rows.
		mAdapter = new ColoredSimpleAdapter(this, mData, R.layout.simple_list_item_dashboard, mKeys,mIds);
		// Needs mAdapter already built, because it is attached to the list here.
		addListView();
		
		initReceiver();
		
        // The first load ends in notifyDidLoad.
        mState = DB_DID_LOAD_DATA;
        // Must run before loadData, because waiting() uses mProgressBar and mRefreshBtn.
        initRefreshBtn();
        loadData();
        
		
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
	 
	 /**
	  * Every handler hides the progress bar first, so the refresh icon comes back whatever the
	  * outcome.
	  */
	 private void initReceiver() {
		 
			mReceiver = new BCHttpResultInterface() {
			
				@Override
				public void resultHandler(JSON result) {
					hideWaiting();
					// Only an array result rebuilds the list. Any other result, and the error and
					// fault paths, keep the rows and only tell mUIHandler that the load ended.
					if (result instanceof JSONArray) {
						mDashItems = (JSONArray)result;
						updateData();
					} else {
						// This message carries no obj, so in the load state handleMessage skips
						// notifyDataSetChanged and only ends the pull-down indicator.
						mUIHandler.sendEmptyMessage(mState);
					}					
				}
			
				@Override  
				public void errorHandler(String errorMsg) {
					hideWaiting();
					mUIHandler.sendEmptyMessage(mState);
				}
			
				@Override
				public void faultHandler(String faultMsg) {
					hideWaiting();			
					mUIHandler.sendEmptyMessage(mState);
				} 
			};		  
		}	 
	 
	protected void addListView() {
		
		try{
			
			mPullDownView = (PullDownLstContainer)findViewById(R.id.pull_down_view);
			mPullDownView.setOnPullDownListener(this);
			mListView = mPullDownView.getListView();

			mListView.setAdapter(mAdapter);
			// A transparent selector means tapped rows show no highlight.
			mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
	        mListView.setOnItemClickListener(this);
	        mListView.setDivider(null);
		}	    	
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * When getAppid gives null, no request is sent. mState is still posted so the pull-down
	 * indicator does not stay open.
	 */
	protected void loadData() {
        //show the progress indicator & send out request to server
		waiting();
		JSONObject para = AbladeApp.getInstance().getAppid();
		if (para != null) {
			BCHttpService svc = new BCHttpService("/dashboard.json", BCHttpService.HttpRequestType.GET);
			svc.setCallback(mReceiver);
			svc.send(para);
		} else {
			hideWaiting();
			mUIHandler.sendEmptyMessage(mState);
		}
	}
		
	/**
	 * Each array element must be an object with "desc" and a two-row "table". In row 0, each entry
	 * is an array whose index 1 is a title; row 1 holds numbers. For element 0 with row 0 =
	 * [[x,"A"],[x,"B"],[x,"C"]] and row 1 = [5,3,120], the result is t2 A / v2 5, t3 B / v3 ￥3, t4
	 * C / v4 ￥120.
	 */
	protected void updateData() {
		try{
			if (mDashItems != null) {
				mData.clear();
				for (int j=0; j<mDashItems.size(); j++) {
					JSONObject item = mDashItems.getJSONObject(j);
					HashMap<String, String> kv = new HashMap<String, String>();
					kv.put("t1", item.get("desc").toString());
					// The index i runs over columns 0 to 2, and these map to keys t2..t4 and
					// v2..v4.
					for (int i =0; i<3; i++) {
						kv.put("t"+(i+2), item.getJSONArray("table").getJSONArray(0).getJSONArray(i).getString(1).toString());
						String prefix = "";
						// The currency sign depends on the row position. Row 0 gets it in columns
						// 1 and 2, row 1 in column 2, and rows 2 and 3 in columns 1 and 2. Rows
						// past 3 never get it.
						if (j==0 && (i==2||i==1)) {
							prefix = "￥";
						}
						if (j==1 && i==2){
							prefix = "￥";
						}
						if (j==2 && i != 0){
							prefix = "￥";
						}
						if (j==3 && i != 0){
							prefix = "￥";
						}
						String value = prefix+item.getJSONArray("table").getJSONArray(1).getIntValue(i);
						kv.put("v"+(i+2), value);
					}
					mData.add(kv);
				}
				mAdapter.notifyDataSetChanged();
				
			}
		}
		catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		
		//notify did update data
		Message msg = mUIHandler.obtainMessage(mState);  
		msg.obj = "After refresh " + System.currentTimeMillis();
		msg.sendToTarget();
		Log.d(TAG, "send msg to target mState "+mState);
	}
	//dashboard event listener
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Positions follow the server's row order; positions above 3 are ignored.
			if (position == 0) showOrder();
			else if (position == 1) showInventory();
			else {
				if (position == 2) showCharges();
				if (position == 3) showStat();
			}
		}

		private void showOrder() {
			Intent intent = new Intent(this, ShopQueryOrderActivity.class);
	    	startActivity(intent);		
		}
		private void showInventory() {
			Intent intent = new Intent(this, QueryInventMainActivity.class);
	    	startActivity(intent);		
		}
		private void showCharges() {
			Intent intent = new Intent(this, QueryChargeActivity.class);
	    	startActivity(intent);
		}
		private void showStat() {
			Intent intent = new Intent(this, QueryFinanceActivity.class);
	    	startActivity(intent);
		}

		
		// PullDown event listener
		
		private Handler mUIHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
						case DB_DID_LOAD_DATA:
							// Only messages from updateData and onMore carry an obj. Bare
							// sendEmptyMessage calls just close the indicator.
							if (msg.obj != null) {
								mAdapter.notifyDataSetChanged();
							}
							mPullDownView.notifyDidLoad();
							break;
						case DB_DID_REFRESH:
							mAdapter.notifyDataSetChanged();
							mPullDownView.notifyDidRefresh();
							break;
						case DB_DID_MORE:
							mAdapter.notifyDataSetChanged();
							mPullDownView.notifyDidMore();
							break;
						default :
							break;
				}
			}
			
		};
		
		@Override
		public void onRefresh() {
			mState = DB_DID_REFRESH;
			loadData();
		}

		@Override
		public void onMore() {
			new Thread(new Runnable() {				
				@Override
				public void run() {
					mState = DB_DID_MORE;
					Message msg = mUIHandler.obtainMessage(mState);  
					msg.obj = "After refresh " + System.currentTimeMillis();
					msg.sendToTarget();
					Log.d(TAG, "send msg to target mState "+mState);
				}
			}).start();
		}
		
		
	@Override
	public void onBackPressed() {
		hideWaiting();
		super.onBackPressed();			
	}
	
	public void onBackClick(View v) {
		onBackPressed();
	}

	
	private void initRefreshBtn() {
	    mProgressBar = (ProgressBar) findViewById(R.id.refresh_progress);
	    mRefreshBtn = (ImageView) findViewById(R.id.refresh_btn);
	}
	    
	private void waiting() {
		mProgressBar.setVisibility(View.VISIBLE);
		mRefreshBtn.setVisibility(View.GONE);
	}
	    
	private void hideWaiting() {
		mProgressBar.setVisibility(View.GONE);
		mRefreshBtn.setVisibility(View.VISIBLE);
	}
	    
	/**
	 * Handler for the refresh icon. Unlike loadData, when there is no app id it shows an error
	 * dialog asking the user to log in again, and it sends no handler message.
	 */
	public void onRefresh(View v) {
		Log.d(TAG, "onRefresh");
		waiting();
	    mState = DB_DID_REFRESH;
	    
	    JSONObject para = AbladeApp.getInstance().getAppid();
	    if (para == null) {
			hideWaiting();
			new AlertDialog.Builder(this).setTitle("错误").setNegativeButton("取消", null).
			setMessage("请重新登录").show();			
		} else {
				BCHttpService svc = new BCHttpService("/dashboard.json", BCHttpService.HttpRequestType.GET);
				svc.setCallback(mReceiver);
				svc.send(para);
		}	
	}
}
