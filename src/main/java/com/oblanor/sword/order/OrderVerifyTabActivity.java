/*
 * Hosts an order's screens as three tabs, all built from one JSON order string passed in the
 * "data" extra. The info tab gets that string unchanged, plus "source" when the caller sent one.
 * The out-record tab gets no extras, and the log tab gets only the order's "_id". After the tabs
 * are added, their indicators are restyled, a listener reloads the log whenever the log tab is
 * selected, and the title shows the order's "sn_show" field.
 */
package com.oblanor.sword.order;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.oblanor.sword.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderVerifyTabActivity extends TabActivity {

	private static String TAG = "VerifyOrderTabActivity";
	
	private TabHost tabHost;
	private String data;
	private String source = null;

	/**
	 * Parsed from data in onCreate and read again by initTitle, which runs after the tabs are
	 * built.
	 */
	private JSONObject mToVerifiedOrder;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_order_verify_tab);
        
        Intent intent = getIntent();
        data = intent.getStringExtra("data");
        tabHost = getTabHost();
        
        // source stays null when the extra is absent, and the info tab then gets no source extra
        // either.
        if (intent.hasExtra("source")) {
        	source = intent.getStringExtra("source");
        }
        
        try {
        	Intent infoIntent = new Intent().setClass(this, OrderToVerifyActivity.class);
        	infoIntent.putExtra("data", data);
        	if(source!=null) {
        		infoIntent.putExtra("source", source);
        	}
	        TabSpec infoTab = tabHost.newTabSpec("order_info").setIndicator("订单详情").setContent(infoIntent);
	        tabHost.addTab(infoTab);
	        
	        Intent outIntent = new Intent(this, OrderOutRecordActivity.class);
	        TabSpec outTab = tabHost.newTabSpec("order_out").setIndicator("收款出货").setContent(outIntent);
	        tabHost.addTab(outTab);
	        
	      //init data
			mToVerifiedOrder = new JSONObject(data);
	        
	        // The order is parsed only just above this tab, after the first two tabs are added. A
	        // JSONException from parsing or from a missing _id skips this tab and the restyling
	        // below, leaving only the two tabs already added.
	        Intent intent_log = new Intent(this, OrderLogActivity.class);
	        intent_log.putExtra("data", mToVerifiedOrder.getString("_id"));
	        TabSpec logTab = tabHost.newTabSpec("order_log").setIndicator("备货日志").setContent(intent_log);
	        tabHost.addTab(logTab);
	        
	        TabWidget tabWidget = tabHost.getTabWidget();
	    	// Runs over every indicator added above. The title TextView is looked up at
	    	// android.R.id.title, and its layout params are cast to RelativeLayout params, so its
	    	// parent must be a RelativeLayout.
	    	for(int i=0;i<tabWidget.getChildCount();i++)
	    	{
	    		View v=tabWidget.getChildAt(i);
	    		TextView tv = (TextView) v.findViewById(android.R.id.title);
	    		tv.setTextColor(getResources().getColor(R.color.black));
	    		
	    		//update layout
	    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tv.getLayoutParams();
	    		// A value of 0 removes the bottom-alignment rule so that CENTER_IN_PARENT centers
	    		// the title. The indicator itself is then stretched to the full tab height and
	    		// given the radio_btn background.
	    		params.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
	    		params.addRule( RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	    		
	    		LayoutParams lp = v.getLayoutParams();
	    		lp.height=LayoutParams.FILL_PARENT;
	    		
	    		v.setBackgroundDrawable(getResources().getDrawable(R.drawable.radio_btn));
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}

        tabHost.setOnTabChangedListener (
        	new OnTabChangeListener() {
        		@Override
	        	public void onTabChanged(String tabid) {
        			Log.d(TAG, "tabid " + tabid);
	        		if (tabid.equals("order_log")) {
	        			// The current tab tag is order_log here, so this fetches the hosted log
	        			// activity and reloads its log each time that tab is selected.
	        			Activity activity = getLocalActivityManager().getActivity(tabHost.getCurrentTabTag());
	                    // Only an OrderLogActivity gets its log reloaded.
	                    if(activity!=null && activity instanceof OrderLogActivity) {
	                    	((OrderLogActivity)activity).getLog();
	                    }
	        		}
	        	} 
        	} 
        );
        
        initTitle();
    }
	
	//=================================================
 	// UI Interface
 	//=================================================
	private void initTitle() {
 		TextView title = (TextView)findViewById(R.id.title_name);
 		try {
			title.setText("订单: " + mToVerifiedOrder.getString("sn_show"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}

    public void onBackClick(View v) {
        onBackPressed();
    }

}
