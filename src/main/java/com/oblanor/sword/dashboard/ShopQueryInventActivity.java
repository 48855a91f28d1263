/*
 * Lists inventory items from the app-wide cache AbladeApp.mInenvts, filtered by the "key" and
 * "value" extras, each with its summed stock count, and adds a live text search. initDataSrc
 * builds the sorted mData once in onCreate. Each text change in mSearchName empties mListContainer
 * and inflates a new list from a ViewStub. The stub's inflate callback, setUIElements, fills
 * mHistoryData with the matches and binds a FilterAdapter. A tap on either the main list or a
 * search list calls showSid, which opens ShopQueryInventSidActivity with the item's code and total
 * count.
 */
package com.oblanor.sword.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.CommonSimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ShopQueryInventActivity extends Activity implements AdapterView.OnItemClickListener {
	
	private final String TAG = "ShopQueryInventActivity";
    private ListView mListView;
    private ListView mHistoryListView;
    private EditText mSearchName;
    /**
     * A new stub is created on each search; mListContainer hosts the list it inflates.
     */
    ViewStub mViewStub;
    LinearLayout mListContainer;

    SimpleAdapter mAdapter = null;
    ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String,Object>>();
    /**
     * mShowKeys and mShowIds pair by index: "code" goes to item_code, "name" to item_name, and
     * "num" to item_num.
     */
    private String[] mShowKeys = {"code", "name","num"};
	private int[] mShowIds = {R.id.item_code,R.id.item_name, R.id.item_num};
	/**
	 * This screen's search result. setUIElements clears and refills it on each search.
	 */
	ArrayList<HashMap<String, Object>> mHistoryData = new ArrayList<HashMap<String,Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_inventory_query);
		super.onCreate(savedInstanceState);
		mListView = (ListView)findViewById(R.id.list_view);
		mListView.setOnItemClickListener(this);
		
		//获取传递过来的请求关键词
		Intent intent = this.getIntent();
		// The extras are used only as the filter in initDataSrc.
		String key = intent.getStringExtra("key");
        String value = intent.getStringExtra("value");
        
        mSearchName = (EditText)findViewById(R.id.search_txt);
        mListContainer = (LinearLayout)findViewById(R.id.list_view_container);
        
        //init data
        initDataSrc(key,value);
        
        //set up list adapter
	    mAdapter = new CommonSimpleAdapter(this, mData, R.layout.simple_list_item_inventory_query, mShowKeys, mShowIds);
	    mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		
		initSearchListener();;
	}
	
	@SuppressWarnings("unchecked")
	private void initDataSrc(String key,String value){
		
		try{
			//inventory mData
			JSONArray inventories = AbladeApp.getInstance().mInenvts;
			// An empty cache returns early and leaves mData as it was.
			if(inventories.isEmpty()){
				return;
			}
			
			this.mData.clear();
			
			for (Iterator itr=inventories.iterator(); itr.hasNext();) {
	        	 JSONObject item = (JSONObject)itr.next();

	        	 if(item.get(key)==null || value.equals("未知") || item.get(key).toString().equals(value)){
	        		 HashMap<String, Object> kv = new HashMap<String, Object>();
	        		 // The row copies every field of the item; its "num" is then replaced by the
	        		 // summed stock.
	        		 kv.putAll(item);
	        		 
	        		 //获得总库存量
	        		 int num = 0;
	        		 if(item.containsKey("invs")){
	    	    		 JSONArray invs = item.getJSONArray("invs");
	    	    		 for (Object i : invs) {
	    	        		 JSONObject inv = (JSONObject)i;
	    	        		 num += inv.getIntValue("num");
	    	        	 }
	        		 }
	        		 kv.put("num", num);
	        		 this.mData.add(kv);
	        	 }
	        }
			// The sort compares codes as strings, so "A10" comes before "A9".
			Collections.sort(mData, new Comparator<HashMap<String, Object>>() {

				@Override
				public int compare(HashMap<String, Object> o1,
						HashMap<String, Object> o2) {
					return o1.get("code").toString().compareTo(o2.get("code").toString());
				}
				
			});
			
		}catch(Exception e_outer){
			e_outer.printStackTrace();
		}
		
	}
	
	private void initSearchListener() {
		mSearchName.addTextChangedListener(new TextWatcher() {
			//搜索功能实现思路：每次搜索时都从原始数据mData中检索，结果临时保存在tempData中，
			//再用tempData重建历史浏览数据mHistoryData及其列表
			
            @Override 
            public void afterTextChanged(Editable s) {
                // Drops the previous search list before the new one is added.
                mListContainer.removeAllViews();
                
                // This list is final so that the inflate listener below can use it.
                final ArrayList<HashMap<String, Object>> tempData = new ArrayList<HashMap<String,Object>>();
                try {
                	for(HashMap<String, Object> kv : mData){
                    	// The query is lowercased and matched against the lowercased code, the
                    	// Pinyin of the name and the lowercased name. An empty query matches every
                    	// item, because indexOf("") is 0.
                    	String k = s.toString().toLowerCase();
                    	String ori_name = kv.get("name").toString().toLowerCase();
                    	String name = AbladeApp.Ch2Pinyin(ori_name);
                    	if(kv.get("code").toString().toLowerCase().indexOf(k) != -1
                    			||name.indexOf(k) != -1
                    			||ori_name.indexOf(k) != -1)
                    		tempData.add(kv);
                    }
				} catch (Exception e) {
					Log.d(TAG, e.getMessage());
				}
                
 	            //当条件改变时，就及时显示数据
	            mViewStub = new ViewStub(ShopQueryInventActivity.this, R.layout.list_view_container);  
	            mViewStub.setOnInflateListener(new ViewStub.OnInflateListener() {
	                @Override
	                public void onInflate(ViewStub stub, View inflated) { 
	                	setUIElements(inflated, tempData);
	                }  
	            });      
	            mListContainer.addView(mViewStub);  
	            mViewStub.inflate(); 
	            
            }
  
            @Override 
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
  
            @Override   
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			// The returned item is the row map itself, the same object stored in mData.
			HashMap<String, Object> kv = (HashMap<String, Object>)mListView.getItemAtPosition(position);
			showSid(kv);
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Needs "code" and "num" in the map. initDataSrc puts "num" into every row it builds.
	 */
	private void showSid(HashMap<String, Object> kv) {
		Intent intent = new Intent(this, ShopQueryInventSidActivity.class);
		intent.putExtra("code", kv.get("code").toString());
		intent.putExtra("num", kv.get("num").toString());
		startActivity(intent);
	}
	
	/**
	 * The view v is only checked for null. mHistoryData is a single list that is refilled on each
	 * call, and each call binds a new FilterAdapter to it.
	 */
	private void setUIElements(View v, ArrayList<HashMap<String, Object>> tmpData) {
		if(v!=null){
    		mHistoryData.clear();
    		mHistoryData.addAll(tmpData);
    		mHistoryListView = (ListView)findViewById(R.id.list_view);
    		FilterAdapter adapter = new FilterAdapter(this, mHistoryData, R.layout.simple_list_item_inventory_query, mShowKeys, mShowIds);
    		mHistoryListView.setAdapter(adapter);
			mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					try {
						HashMap<String, Object> kv = (HashMap<String, Object>)mHistoryListView.getItemAtPosition(position);
						showSid(kv);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
					}
				}
			});
			registerForContextMenu(mHistoryListView);
    	}
	}
	
	public void onBackClick(View v) {
		super.onBackPressed();
	}

	
	/**
	 * Binds code, name and num itself through a ViewHolder, reading each row map directly instead
	 * of relying on SimpleAdapter's from/to binding.
	 */
	private static class FilterAdapter extends SimpleAdapter{
		
		private LayoutInflater mInflater;
		public FilterAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			mInflater = LayoutInflater.from(context);
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final ViewHolder holder;
			// A new row view is inflated and its holder stored in the tag. Recycled views reuse
			// that holder, which avoids repeated findViewById calls.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.simple_list_item_inventory_query, null);
				holder = new ViewHolder();
				holder.code = (TextView) convertView.findViewById(R.id.item_code);
				holder.name = (TextView) convertView.findViewById(R.id.item_name);
				holder.num = (TextView) convertView.findViewById(R.id.item_num);
				holder.arrow = (ImageView) convertView.findViewById(R.id.image_arrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			HashMap<String, Object> kv = (HashMap<String, Object>)getItem(position);
			holder.code.setText(kv.get("code").toString());
			holder.name.setText(kv.get("name").toString());
			holder.num.setText(kv.get("num").toString());
			holder.arrow = (ImageView) convertView.findViewById(R.id.image_arrow);
			
			return convertView;
		}
		
		// Class to save our Views
		static class ViewHolder {
			TextView code;
			TextView name;
			TextView num;
			ImageView arrow;
		}
			
	}

}
