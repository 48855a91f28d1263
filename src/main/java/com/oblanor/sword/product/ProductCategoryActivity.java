/*
 * Lists the cached products of one type or one brand, sorted by code, with a search box that
 * filters them and opens a product's details on tap. The filter comes from the intent's "type" and
 * "title" extras. These are kept in the static Constants.category and Constants.title, so they
 * persist from one intent to the next. initData fills mData and initList binds it. Each change of
 * search text rebuilds the list container from a fresh ViewStub and binds the matches through
 * FilterAdapter. Taps on either list go to onSelected, which looks up the product's id in the
 * cache.
 */
package com.oblanor.sword.product;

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
import android.view.ViewStub.OnInflateListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCUtil;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.Constants;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.IndexAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class ProductCategoryActivity extends Activity implements OnItemClickListener {

	private static String TAG = "ProductCategoryActivity";
	
	private ListView mListView;
	
	SimpleAdapter mAdapter = null;
	/**
	 * Holds one row map per shown product, with the keys code, id, name and value, where value
	 * holds the price. initData rebuilds it on every create or new intent.
	 */
	ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

	//========for search=================
	private ListView mHistoryListView;

	/**
	 * This screen's search result. Each search replaces its contents.
	 */
	ArrayList<HashMap<String, Object>> mHistoryData = new ArrayList<HashMap<String, Object>>();

	private EditText mSearchName;
	LinearLayout mListContainer;
	ViewStub mViewStub;
    //========for search end=============
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
 	   	Intent intent = getIntent();
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_category);
        
        try {
			initData(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        initList();
        initSearch();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
		// A new intent rebuilds the layout, reloads mData with the new filter and rebinds the list
		// and search box, just as onCreate does.
		setContentView(R.layout.activity_product_category);
		try {
			initData(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        initList();
        initSearch();
    }
    
    //=================================================
 	// UI Interface
 	//=================================================
    private void initList() {
    	mListView = (ListView) findViewById(R.id.list_view);
		// Binds each row's code, name and value to the three text views of simple_list_item_order.
		// IndexAdapter also receives the code key.
		mAdapter = new IndexAdapter(this, mData, R.layout.simple_list_item_order, 
				new String[] { "code", "name", "value"}, 
				new int[] { R.id.item_code, R.id.item_name, R.id.item_value }, "code");
    	mListView.setAdapter(mAdapter);
    	mListView.setOnItemClickListener(this); 
    	mAdapter.notifyDataSetChanged();
    }
    
    private void initSearch() {
        mSearchName = (EditText) findViewById(R.id.search_txt);
        mListContainer = (LinearLayout)findViewById(R.id.list_view_container);
        
        mSearchName.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Clears the previous result list first, so each change of text shows only the
				// newest matches.
				mListContainer.removeAllViews();
				
				// Collect the items matching the search text
				final ArrayList<HashMap<String, Object>> tempData = new ArrayList<HashMap<String, Object>>();
				try {
					for (HashMap<String, Object> kv : mData) {
						// Matching is a case-insensitive substring test on the code, the name, and
						// the name after AbladeApp.Ch2Pinyin. An empty query matches every item,
						// since indexOf of an empty string is 0. For example, the query "ab"
						// matches the code "AB12".
						String k = s.toString().toLowerCase();
						
						String ori_name = BCUtil.getNotNullString(kv.get("name")).toLowerCase();
						String name = AbladeApp.Ch2Pinyin(ori_name);
						if (BCUtil.getNotNullString(kv.get("code")).toLowerCase().indexOf(k) != -1 || 
								ori_name.indexOf(k) != -1 || name.indexOf(k) != -1) {
							tempData.add(kv);
						}
					}
				} catch (Exception ex) {
					// An exception ends the scan early, and only the matches found so far are
					// shown.
					Log.d(TAG, ex.getMessage());
				}
				
				// A fresh ViewStub is added and inflated on every change. Its inflate listener
				// hands the matches to setUIElements, which binds them to the new list.
				mViewStub = new ViewStub(ProductCategoryActivity.this, R.layout.list_view_container);
				mViewStub.setOnInflateListener(new OnInflateListener() {

					@Override
					public void onInflate(ViewStub stub, View inflated) {
						setUIElements(inflated, tempData);
					}
				});
				mListContainer.addView(mViewStub);
				mViewStub.inflate();				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
		});
    }
    
    private void initData(Intent intent) throws JSONException {
    	if (intent.hasExtra("type")) {
			// Each extra overwrites its static Constants value only when present, so a missing
			// extra keeps the value set by an earlier intent.
			Constants.category = intent.getStringExtra("type");
    	}
    	
    	if (intent.hasExtra("title")) {
			Constants.title = intent.getStringExtra("title");
    	}
    	
    	JSONArray products = AbladeApp.getInstance().mCacheManager.getJsonArray("products");
    	Log.d(TAG, "initData products.size:  " + products.size());

		// Cleared before refilling, so a new intent does not append to the old rows.
		mData.clear();
    	//load data
		for (Object item : products) {
			JSONObject product = (JSONObject) item;
			HashMap<String, Object> kv = new HashMap<String, Object>();
			String i_type = BCUtil.getNotNullString(product.getString("i_type"));
			String brand = BCUtil.getNotNullString(product.getString("brand"));
			// A product is kept when the category is i_type and its type equals the title, or when
			// the category is brand and its brand equals the title. Any other category keeps
			// nothing.
			if ((Constants.category.equals("i_type") && i_type.equals(Constants.title)) || 
					(Constants.category.equals("brand") && brand.equals(Constants.title))) {
				kv.put("code", product.getString("code"));
				kv.put("id", product.getString("_id"));
				kv.put("name", product.getString("name"));
				kv.put("value", product.getString("price"));
				mData.add(kv);
			}
		}
		
		//sort by code
		Collections.sort(mData, new Comparator<HashMap<String, Object>>() {
			@Override
			public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
				return BCUtil.getNotNullString(o1.get("code")).compareTo(BCUtil.getNotNullString(o2.get("code")));
			}
		});
    }
    
    @Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> kv = (HashMap<String, Object>) mListView.getItemAtPosition(position);
    		onSelected(kv.get("id").toString());
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
	}

    public void onAdd(View v) {	    
		Intent intent = new Intent(this, ProductAddActivity.class);
		startActivity(intent);
    }
    
    //=================================================
 	// Proc Interface
 	//=================================================
    private void onSelected(String id) {
    	Intent intent = new Intent(this, ProductInfoActivity.class);
   	 	JSONObject obj = AbladeApp.getInstance().mCacheManager.getJsonObj("products", id);
    	// If the id is not in the cache, ProductInfoActivity, which needs it, is not started.
    	if (obj != null) {
			intent.putExtra("data", obj.toJSONString());
	    	startActivity(intent);
    	}
    }
    
    private void setUIElements(View v, final ArrayList<HashMap<String, Object>> tmpData) {
		if (v != null) {
			// Refills mHistoryData with the matches and binds them through a new FilterAdapter.
			// That adapter and its click listener go on the list found by R.id.list_view in the
			// activity after the stub is inflated.
			mHistoryData.clear();
			mHistoryData.addAll(tmpData);
			
			mHistoryListView = (ListView) findViewById(R.id.list_view);
			FilterAdapter adapter = new FilterAdapter(this, mHistoryData, R.layout.simple_list_item_order, 
					new String[] { "code", "name", "value" }, 
					new int[] { R.id.item_code, R.id.item_name, R.id.item_value });
			mHistoryListView.setAdapter(adapter);
			mHistoryListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					try {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> kv = (HashMap<String, Object>) mHistoryListView.getItemAtPosition(position);
			    		onSelected(kv.get("id").toString());
					} catch (Exception ex) {
						Log.e(TAG, ex.getMessage());
					}
				}
			});
			registerForContextMenu(mHistoryListView);		
		}
    }
    
   //=================================================
	// Base Interface
	//=================================================
	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}

    public void onBackClick(View v) {
    	Log.d(TAG, "on back click");
        onBackPressed();
    }

	//==================================================================================
	//=								filter Adapter
	//==================================================================================
	private static class FilterAdapter extends SimpleAdapter {
		private LayoutInflater mInflater;

		public FilterAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			
			this.mInflater = LayoutInflater.from(context);
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.simple_list_item_order, null);
				holder = new ViewHolder();
				
				holder.code = (TextView) convertView.findViewById(R.id.item_code);
				holder.name = (TextView) convertView.findViewById(R.id.item_name);
				holder.value = (TextView) convertView.findViewById(R.id.item_value);
				holder.img = (ImageView) convertView.findViewById(R.id.image_arrow);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Reads each row's values by key and writes them into the cached views.
			HashMap<String, String> kv = (HashMap<String, String>) getItem(position);
			holder.code.setText(kv.get("code"));
			holder.name.setText(kv.get("name"));
			holder.value.setText(kv.get("value"));
			holder.img = (ImageView) convertView.findViewById(R.id.image_arrow);
			
			return convertView;
		}
		
		/**
		 * Holds one row's child views and is stored as that row's tag.
		 */
		static class ViewHolder {
			TextView code;
			TextView name;
			ImageView img;
			TextView value;
		}
	}
}
