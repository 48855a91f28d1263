/*
 * Shows one inventory code's details and its per-stock quantities. onCreate reads the code from
 * the launching intent, and initItems collects every record with that code from the app-wide
 * inventory array. setDetail and setStock then turn those records into key/value rows, which two
 * SimpleAdapters bind to each row's title and value views. The rows are built before the adapters
 * are created, and the adapters read mDataDetail and mDataStock directly.
 */
package com.oblanor.sword.dashboard;

import android.app.Activity;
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

public class QueryInventSidActivity extends Activity {

	private static String TAG = "InventQuerySidActivity";
	
	SimpleAdapter mAdapter = null; 
	ArrayList<HashMap<String,String>> mDataDetail = new ArrayList<HashMap<String,String>>();
	ArrayList<HashMap<String,String>> mDataStock  = new ArrayList<HashMap<String,String>>();
	private ListView mListDetail;
	private ListView mListStock;
	
	/**
	 * Parallel to mKeysCh: index i pairs a JSON field with its label, so both arrays must keep the
	 * same order and length.
	 */
	private String[] mKeysEn = {"code","name","brand","i_type","num","free_num"};
	private String[] mKeysCh = {"型号","品名","品牌","类别","总库存","可用"};
	/**
	 * Row map keys, bound in order to item_title and item_value.
	 */
	private String[] mShow   = {"key"  ,"value"};
	
	private ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();
	
	private String mCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inventory_sid);
		
		mCode = getIntent().getStringExtra("code");
	
		try {
			initItems();
			setDetail();
			setStock();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	    mListDetail = (ListView) findViewById(R.id.list_view_product);
	    mListStock  = (ListView) findViewById(R.id.list_view_sid);
	    
	    SimpleAdapter detailAdapter=  new SimpleAdapter(this, mDataDetail, R.layout.simple_list_item_invent_sid, mShow, new int[] {R.id.item_title, R.id.item_value});
	    mListDetail.setAdapter(detailAdapter);
	    
	    SimpleAdapter stockAdapter = new SimpleAdapter(this, mDataStock, R.layout.simple_list_item_invent_sid, mShow, new int[] {R.id.item_title, R.id.item_value});
	    mListStock.setAdapter(stockAdapter);
	}
	

	/**
	 * Compares with equals on each record's code, so a missing "code" extra (null) matches no
	 * record.
	 */
	private void initItems() throws JSONException{
		JSONArray inventories = AbladeApp.getInstance().mInenvts;
		if (inventories.isEmpty())
			Log.d(TAG,"no inventory");
		else{
			Iterator<Object> itr = inventories.iterator();
			while (itr.hasNext()){
				JSONObject item = (JSONObject) itr.next();
				if (item.getString("code").equals(mCode)){
					mItems.add(item);
				}
			}
		}	
		
	}

	
	/**
	 * getIntValue yields 0 for a missing field, so records without free_num add nothing; getNum
	 * works the same way over num.
	 */
	private int getFreeNum() throws JSONException{
		int sum = 0;
		for (JSONObject object: mItems){
			sum += object.getIntValue("free_num");
		}
		return sum;
	}
	
	private int getNum() throws JSONException{
		int sum = 0;
		for (JSONObject object: mItems){
			sum += object.getIntValue("num");
		}
		return sum;
	}
	
	/**
	 * Field values come from the first matching record. A field that record lacks still gets a row
	 * with only the label, so its value view stays empty. For two records with num 5 and 3, the
	 * 总库存 row shows 8.
	 */
	private void setDetail() throws JSONException{
		JSONObject currenItem = mItems.get(0);
		for (int i=0;i<mKeysEn.length;i++){
			
			HashMap<String,String> kv = new HashMap<String,String>();
			kv.put("key", mKeysCh[i]);
			if (currenItem.containsKey(mKeysEn[i])){
				Object value = currenItem.get(mKeysEn[i]);
				// quantities are summed over all stocks holding this code
				if (mKeysEn[i].equals("num")){
					kv.put("value", ""+getNum());
				} else if (mKeysEn[i].equals("free_num")){
					kv.put("value", ""+getFreeNum());
				} else
					kv.put("value", value ==null? "": value.toString());
			}
			mDataDetail.add(kv);
		}
	}
	
	/**
	 * Adds one row per record carrying a sid, labelled with the stock name the app resolves for
	 * it. The value joins that record's own num and free_num, unlike the summed totals in the
	 * detail list.
	 */
	private void setStock() throws JSONException{
		for (JSONObject item: mItems){
			if (item.containsKey("sid")){
				String sid = item.getString("sid");
				String name =AbladeApp.getInstance().getStockName(sid);
				Log.d(TAG, "stock name "+name);
				
				HashMap<String,String> kv = new HashMap<String,String>();
				kv.put("key", name);
				kv.put("value", "库存 :"+item.getString("num")+" ,  可用 :"+item.getString("free_num"));
				mDataStock.add(kv);
			}
		
		}
	}
	
	public void onBackClick(View v){
        super.onBackPressed(); 
	}

}
