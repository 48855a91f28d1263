/*
 * Shows the cached products of one category, selected by type or by brand and sorted by code, with
 * a text search. Picking a product opens the buy screen. initData stores the category and title
 * from the intent in the static Constants fields and filters the cached "products" array into
 * mData. initList binds mData to the main list. initSearch adds a text watcher that rebuilds the
 * result area on every edit, using a ViewStub whose inflated layout setUIElements fills with a
 * FilterAdapter over the matches. A click in either list passes the row's "id" to onItemSelected,
 * which fetches the full product from the cache and starts OrderBuyActivity. onNewIntent repeats
 * the whole setup, so a reused instance shows the new category.
 */
package com.oblanor.sword.order;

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

public class OrderCategoryActivity extends Activity implements
		AdapterView.OnItemClickListener {
	private static String TAG = "OrderCategoryActivity";
	private ListView mListView;
	/**
	 * Adapter over mData for the unfiltered list.
	 */
	SimpleAdapter mAdapter = null;
	/**
	 * Every product of the current category, sorted by code. The search filters from this list,
	 * and initData clears and refills it.
	 */
	ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private ListView mHistoryListView;
	/**
	 * This screen's search result. setUIElements replaces its contents on each search.
	 */
	ArrayList<HashMap<String, Object>> mHistoryData = new ArrayList<HashMap<String, Object>>();

	private EditText mSearchName;
	LinearLayout mListContainer;
	ViewStub mViewStub;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = this.getIntent();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_category);
		initData(intent);
		initList();
		initSearch();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The layout is inflated again and the three init steps run in the same order as in
		// onCreate. The intent passed in is used directly, because getIntent() still returns the
		// first one.
		setContentView(R.layout.activity_order_category);
		initData(intent);
		initList();
		initSearch();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

	}

	private void initList() {
		mListView = (ListView) findViewById(R.id.list_view);

		// The code, name and value keys are bound to the three text views of each row.
		mAdapter = new IndexAdapter(this, mData,
				R.layout.simple_list_item_order, new String[] { "code", "name",
						"value" }, new int[] { R.id.item_code, R.id.item_name,
						R.id.item_value }, "code");
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		mAdapter.notifyDataSetChanged();
	}

	private void initSearch() {
		mSearchName = (EditText) findViewById(R.id.search_txt);
		mListContainer = (LinearLayout) findViewById(R.id.list_view_container);

		mSearchName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Removing everything first drops the previous result, so exactly one inflated
				// result exists after each edit.
				mListContainer.removeAllViews();
				final ArrayList<HashMap<String, Object>> tempData = new ArrayList<HashMap<String, Object>>();
				try {
					// match the search text against code, pinyin of the name, or the name itself
					for (HashMap<String, Object> kv : OrderCategoryActivity.this.mData) {
						String ori_name = BCUtil.getNotNullString(kv.get("name")).toLowerCase();
						String name = AbladeApp.Ch2Pinyin(BCUtil.getNotNullString(kv.get("name")));
						// The query, the code and the name are lowercased before matching. An empty
						// query matches every row, because indexOf("") is 0.
						String k = s.toString().toLowerCase();
						if ((BCUtil.getNotNullString(kv.get("code")).toLowerCase().indexOf(k) != -1)
								|| (name.indexOf(k) != -1) || (ori_name.indexOf(k) != -1)) {
							tempData.add(kv);
						}
					}
				} catch (Exception e) {
					Log.d(TAG, e.getMessage());
				}
				// A new stub is created for every text change. Inflating it replaces the stub in
				// the container with the layout and calls onInflate, which hands over the matches.
				mViewStub = new ViewStub(OrderCategoryActivity.this, R.layout.list_view_container);

				mViewStub.setOnInflateListener(new ViewStub.OnInflateListener() {

					@Override
					public void onInflate(ViewStub stub, View inflated) {
						OrderCategoryActivity.this.setUIElements(inflated,
								tempData);
					}
				});

				mListContainer.addView(mViewStub);
				// inflate must come after addView, because a ViewStub needs a parent ViewGroup to
				// inflate into.
				mViewStub.inflate();
			}			
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}		
		});
	}

	private void initData(Intent intent) {
		// Constants.category and Constants.title are static. When an intent lacks these extras,
		// the values from an earlier launch stay in effect.
		if(intent.hasExtra("type"))
			Constants.category = intent.getStringExtra("type");
		if(intent.hasExtra("title"))
			Constants.title = intent.getStringExtra("title");
	
		this.mData.clear();
		JSONArray products = AbladeApp.getInstance().mCacheManager
				.getJsonArray("products");
		for (Object p : products) {
			JSONObject pd = (JSONObject) p;
			HashMap<String, Object> kv = new HashMap<String, Object>();
			
			String type = BCUtil.getNotNullString(pd.getString("i_type"));
			String brand = BCUtil.getNotNullString(pd.getString("brand"));
			// && binds tighter than ||, so a product is kept when the category is "i_type" and its
			// type equals the title, or the category is "brand" and its brand equals the title.
			// Any other category value keeps no products.
			if(Constants.category.equals("i_type") && type.equals(Constants.title) ||
			   Constants.category.equals("brand") && brand.equals(Constants.title)){
				kv.put("code", pd.getString("code"));
				kv.put("id", pd.getString("_id"));
				kv.put("name", pd.getString("name"));
				// "value" holds the price string. FilterAdapter shows it with a currency symbol.
				kv.put("value", pd.getString("price"));
				this.mData.add(kv);
			}
		}

		// This is a plain string comparison of codes, so "A10" sorts before "A9".
		Collections
				.sort(mData, new Comparator<HashMap<String, Object>>() {
					public int compare(HashMap<String, Object> o1,
							HashMap<String, Object> o2) {
					  return BCUtil.getNotNullString(o1.get("code")).compareTo(BCUtil.getNotNullString(o2.get("code")));
					}
				});
	}

	/**
	 * Rows are HashMap<String, Object> and are cast unchecked to HashMap<String, String>.
	 * get("id") still returns a String, because initData stored getString results.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			@SuppressWarnings("unchecked")
			HashMap<String, String> kv = (HashMap<String, String>) mListView
					.getItemAtPosition(position);
			onItemSelected(kv.get("id"));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private void onItemSelected(String id) {
		Intent intent = new Intent(this, OrderBuyActivity.class);
		JSONObject obj = AbladeApp.getInstance().mCacheManager.getJsonObj(
				"products", id);
		Log.d(TAG, "onItemSelected id:" + id);
		// If the product is not in the cache, the buy screen, which needs it, is not started.
		if (obj != null) {
			intent.putExtra("data", obj.toJSONString());
			startActivity(intent);
		}
	}

	/**
	 * A SimpleAdapter whose getView builds and fills each row itself, so the from/to arrays passed
	 * to super are not what binds the text here. It also sets the currency symbol on every row.
	 */
	private static class FilterAdapter extends SimpleAdapter {
		private LayoutInflater mInflater;

		public FilterAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			mInflater = LayoutInflater.from(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated once and its child views are cached in a ViewHolder through
			// setTag. A recycled row gets the holder back from getTag instead of looking the views
			// up again.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.simple_list_item_order, null);
				holder = new ViewHolder();
				holder.code = ((TextView) convertView
						.findViewById(R.id.item_code));
				holder.name = ((TextView) convertView
						.findViewById(R.id.item_name));
				holder.value = ((TextView) convertView
						.findViewById(R.id.item_value));
				holder.symbol = (TextView) convertView
						.findViewById(R.id.symbol);
				holder.img = ((ImageView) convertView
						.findViewById(R.id.image_arrow));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			@SuppressWarnings("unchecked")
			HashMap<String, String> kv = (HashMap<String, String>) getItem(position);

			holder.code.setText(kv.get("code"));
			holder.name.setText(kv.get("name"));
			holder.value.setText(kv.get("value"));
			holder.img = ((ImageView) convertView
					.findViewById(R.id.image_arrow));
			holder.symbol.setText("￥");
			return convertView;
		}

		static class ViewHolder {
			TextView code;
			ImageView img;
			TextView name;
			TextView symbol;
			TextView value;
		}
	}
	
	/**
	 * Fills the search result list after the stub inflates; it does nothing when no view was
	 * inflated.
	 */
	private void setUIElements(View v, ArrayList<HashMap<String, Object>> tmpData) {
		if (v != null) {
			// The matches are copied into the same mHistoryData list object instead of replacing
			// the field.
			mHistoryData.clear();
			mHistoryData.addAll(tmpData);
			mHistoryListView = (ListView) findViewById(R.id.list_view);
			OrderCategoryActivity.FilterAdapter adapter = new OrderCategoryActivity.FilterAdapter(this,
					mHistoryData, R.layout.simple_list_item_order,
					new String[] { "code", "name", "value" }, new int[] {
							R.id.item_code, R.id.item_name, R.id.item_value });
			mHistoryListView.setAdapter(adapter);
			// Result rows are opened the same way as rows of the main list, by their "id".
			mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					try {
						@SuppressWarnings("unchecked")
						HashMap<String, String> kv = (HashMap<String, String>) OrderCategoryActivity.this.mHistoryListView
								.getItemAtPosition(position);
						onItemSelected(kv.get("id"));
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
					}
				}
			});
			registerForContextMenu(mHistoryListView);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The back button in the layout calls this, which goes through onBackPressed like the hardware
	 * back key.
	 */
	public void onBackClick(View v) {
		Log.d(TAG, "on back click");
		onBackPressed();
	}
}
