/*
 * Shows the details of one inventory code passed as the "code" extra: the product fields, the
 * total passed as "num", and the stock held at each location. initItems collects every cached
 * entry in AbladeApp.mInenvts with that code. setDetail and setStock both read mItems, so
 * initItems must run first. All three run before the adapters are built, so each list starts out
 * filled.
 */
package com.oblanor.sword.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ShopQueryInventSidActivity extends Activity {
	
	private static String TAG = "ShopQueryInventSidActivity";
    private ListView mListDetail;
    private ListView mListStock;
    
    SimpleAdapter mAdapter = null;
    ArrayList<HashMap<String, String>> mDataDetail = new ArrayList<HashMap<String,String>>();
    ArrayList<HashMap<String, String>> mDataStock = new ArrayList<HashMap<String,String>>();

    
    /**
     * mKeysEn and mKeysCh pair by index: a field name and its on-screen label (model, product
     * name, brand, category).
     */
    private String[] mKeysEn = {"code","name","brand","i_type"};
    private String[] mKeysCh = {"型号","品名","品牌","类别"};
	/**
	 * These are the keys of each row map; they bind to item_title and item_value.
	 */
	private String[] mShow = {"key", "value"};
	
	private String mCode;
	/**
	 * The total is shown as passed by the list screen and is not recomputed.
	 */
	private String mNum;
	
	private ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inventory_sid);
		
		//fetch sid & stock inv data
		Intent intent = this.getIntent();
        mCode = intent.getStringExtra("code");
        mNum = intent.getStringExtra("num");
        
        try {
        	initItems();
        	setDetail();
        	setStock();
        } catch (JSONException e) {
        	e.printStackTrace();
        }
		
		mListDetail = (ListView)findViewById(R.id.list_view_product);
		mListStock = (ListView)findViewById(R.id.list_view_sid);
		
		SimpleAdapter detailAdapter = new SimpleAdapter(this, mDataDetail, R.layout.simple_list_item, mShow, new int[]{R.id.item_title, R.id.item_value});
		mListDetail.setAdapter(detailAdapter);
		
		SimpleAdapter stockAdapter = new SimpleAdapter(this, mDataStock, R.layout.simple_list_item, mShow, new int[]{R.id.item_title, R.id.item_value});
		mListStock.setAdapter(stockAdapter);
	}
	
	private void initItems() throws JSONException {
		
		JSONArray inventories = AbladeApp.getInstance().mInenvts;
		if(inventories.isEmpty()){
           Log.d(TAG, "no inventory");
        }
        else {
        	for (Iterator itr=inventories.iterator(); itr.hasNext();) {
        		JSONObject item = (JSONObject)itr.next();
        		// Several cache entries can share a code, and all of them are kept.
        		if(item.getString("code").equals(mCode)){
        			mItems.add(item);
        		}
        	}
        }
	}
	
	/**
	 * Uses only the first matching entry. A missing field gives a row with a label and no value.
	 * The last row is the passed total, labelled "总库存" (total stock).
	 */
	private void setDetail() throws JSONException {
		
		for (int i = 0; i < mKeysEn.length; ++i) {
			HashMap<String, String> kv = new HashMap<String, String>();
			kv.put("key", mKeysCh[i]);
			if(mItems.get(0).containsKey(mKeysEn[i]))
				kv.put("value", mItems.get(0).get(mKeysEn[i]).toString());
			mDataDetail.add(kv);
		}
		//add total number item
		HashMap<String, String> kv = new HashMap<String, String>();
		kv.put("key", "总库存");
		kv.put("value", mNum);
		mDataDetail.add(kv);
		
	}
	/**
	 * For each matched item, counts are summed per stock name. For example, invs [{sid s1,num
	 * "2"},{sid s2,num "1.5"},{sid s1,num "3"}] becomes 5.0 for s1's name and 1.5 for s2's. The
	 * map is rebuilt for each item, so one stock found in two items gives two rows, and the row
	 * order within an item follows HashMap order.
	 */
	private void setStock() throws JSONException {
		
		for (JSONObject item : mItems) {
			HashMap<String, Float> stocks = new HashMap<String, Float>();
			if(item.containsKey("invs")){
				JSONArray invs = item.getJSONArray("invs");
   	    		for (Object i : invs) {
   	    			JSONObject inv = (JSONObject)i;
   	    			String sid = inv.getString("sid");
   	    			String name = AbladeApp.getInstance().getStockName(sid);
   	    			Log.d(TAG, "stock name "+name);
   	    			if(stocks.containsKey(name)){
   	    				// "num" is read as a string and parsed as a float.
   	    				float num = stocks.get(name) + Float.parseFloat(inv.getString("num"));
   	    				stocks.put(name, num);
   	    			}
   	    			else {
   	    				Float num = Float.parseFloat(inv.getString("num"));
   	    				stocks.put(name, num);
   	    			}
   	        	}
			}
			
			//add stock item
			Iterator<Map.Entry<String, Float>> iter = stocks.entrySet().iterator(); 
			while (iter.hasNext()) { 
			    Map.Entry<String, Float> entry = iter.next(); 
			    Object key = entry.getKey(); 
			    Object val = entry.getValue();
			    HashMap<String, String> kv = new HashMap<String, String>();
				kv.put("key", key.toString());
				kv.put("value", "库存:\t"+val.toString());
				mDataStock.add(kv);
			} 
		}
		
		// When no stock rows were made, a single placeholder row ("无库存信息", no stock information)
		// is shown instead.
		if(mDataStock.isEmpty()){
			HashMap<String, String> kv = new HashMap<String, String>();
			kv.put("key", "无库存信息");
			kv.put("value", "");
			mDataStock.add(kv);
		}
	}
	public void onBackClick(View v) {
		super.onBackPressed();
	}
	
}
