/*
 * Lists the inventory items from the app-wide cache that match one key/value pair taken from the
 * intent, merged into one row per item code, and filters them as the user types. initDataSrc
 * builds mData once in onCreate. Each text change filters mData into a new list, empties the list
 * container and inflates a fresh list from a ViewStub, which FilterAdapter fills from
 * mHistoryData. A tap on a row in either the first list or a filtered list sends that row's code
 * to onItemSelected, which opens QueryInventSidActivity.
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
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCUtil;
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

public class QueryInventActivity extends Activity implements
		AdapterView.OnItemClickListener {
	private final String TAG = "InventQueryActivity";

	ViewStub mViewStub;
	LinearLayout mListContainer;
	private EditText mSearchName;
	private ListView mListView;
	SimpleAdapter mAdapter = null;
	/**
	 * Holds one map per distinct code after merging; each search filters this full set, not the
	 * previous result.
	 */
	ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Keys and view ids pair by index, and both the first adapter and FilterAdapter's constructor
	 * receive them.
	 */
	private String[] mShowKeys = { "code", "name", "num" };
	private int[] mShowIds = { R.id.item_code, R.id.item_name, R.id.item_num };
	/**
	 * This screen's last search result.
	 */
	ArrayList<HashMap<String, Object>> mHistoryData = new ArrayList<HashMap<String, Object>>();
	private ListView mHistoryListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_inventory_query);

		super.onCreate(savedInstanceState);

		mListView = (ListView) findViewById(R.id.list_view);
		mListView.setOnItemClickListener(this);
		Intent intent = getIntent();
		String key = intent.getStringExtra("key");
		Log.d(TAG, "key " + key);
		String value = intent.getStringExtra("value");
		Log.d(TAG, "value " + value);
		mSearchName = (EditText) findViewById(R.id.search_txt);
		mListContainer = (LinearLayout) findViewById(R.id.list_view_container);
		// Fills mData from the key and value extras sent by the category screen; the adapter below
		// wraps the same list object.
		initDataSrc(key, value);
		mAdapter = new CommonSimpleAdapter(this, mData,
				R.layout.simple_list_item_inventory_query, mShowKeys, mShowIds);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		initSearchListener();
	}

	private void initDataSrc(String key, String value) {
		try {
			JSONArray inventories = AbladeApp.getInstance().mInenvts;
			// If the cache is null, this call throws, and the catch at the end swallows it,
			// leaving the list empty.
			if (!inventories.isEmpty()) {
				mData.clear();
				ArrayList<HashMap<String, Object>> tmpData = new ArrayList<HashMap<String, Object>>();
				Iterator<Object> itr = inventories.iterator();
				while (itr.hasNext()) {
					JSONObject item = (JSONObject) itr.next();
					// An item is kept when it has no field under key, or when value is the
					// placeholder that QueryInventMainActivity inserts when it has no categories
					// (which lets every item match), or when the field's string form equals value.
					if (item.get(key) == null || value.equals("未知")
							|| item.get(key).toString().equals(value)) {
						HashMap<String, Object> kv = new HashMap<String, Object>();
						// Each kept item is copied into a new map, so summing num below does not
						// change the cached JSON objects.
						kv.putAll(item);
						tmpData.add(kv);
					}
				}
				// sort by code
				Collections.sort(tmpData, new Comparator<HashMap<String, Object>>() {

					@Override
					public int compare(HashMap<String, Object> obj1,
							HashMap<String, Object> obj2) {
						// Codes are compared as strings, so "10" sorts before "9". Sorting puts
						// equal codes next to each other for the merge below.
						return BCUtil.getNotNullString(obj1.get("code"))
								.compareTo(BCUtil.getNotNullString(obj2.get("code")));
					}

				});

				// When nothing matched, a toast is shown and mData stays empty, since it was
				// cleared above.
				if (tmpData.isEmpty()) {
					Toast.makeText(this, "无数据！", Toast.LENGTH_SHORT).show();
					return;
				}
				// merge by code
				HashMap<String, Object> prev = tmpData.get(0);
				mData.add(prev);
				for (int i = 1; i < tmpData.size(); i++) {
					HashMap<String, Object> kv = tmpData.get(i);
					if (BCUtil.getNotNullString(prev.get("code")).equals(
							BCUtil.getNotNullString(kv.get("code")))) {
						int num = Integer.parseInt(prev.get("num").toString());
						int cnum = Integer.parseInt(kv.get("num").toString());
						prev.put("num", num + cnum);
					} else {
						mData.add(kv);
						prev = kv;
					}
				}
			} else {
				Toast.makeText(this, "无数据！", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initSearchListener() {
		mSearchName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {

				// Empties the container before a new list is inflated into it, so only the latest
				// result is on screen.
				mListContainer.removeAllViews();
				final ArrayList<HashMap<String, Object>> tempData = new ArrayList<HashMap<String, Object>>();
				try {
					for (HashMap<String, Object> kv : mData) {
						// search by code, pinyin, string
						String k = s.toString().toLowerCase();
						String ori_name = BCUtil.getNotNullString(kv
								.get("name")).toLowerCase();
						String name = AbladeApp.Ch2Pinyin(ori_name);
						if (BCUtil.getNotNullString(kv.get("code"))
								.toLowerCase().indexOf(k) != -1
								|| name.indexOf(k) != -1
								|| ori_name.indexOf(k) != -1) {
							tempData.add(kv);
						}
					}
				} catch (Exception e) {
					// A failure while filtering is logged, and the rows matched so far are still
					// shown.
					Log.d(TAG, e.getMessage());
				}

				// Create ViewStub, inflate it and setup UI
				mViewStub = new ViewStub(QueryInventActivity.this,
						R.layout.list_view_container);
				mViewStub
						.setOnInflateListener(new ViewStub.OnInflateListener() {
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

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		try {
			HashMap<String, Object> kv = (HashMap<String, Object>) mListView
					.getItemAtPosition(position);
			String code = BCUtil.getNotNullString(kv.get("code"));
			onItemSelected(code);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Both list click handlers end here; the code is the only extra passed to
	 * QueryInventSidActivity.
	 */
	private void onItemSelected(String code) {
		Intent intent = new Intent(QueryInventActivity.this,
				QueryInventSidActivity.class);
		intent.putExtra("code", code);
		this.startActivity(intent);
	}

	private void setUIElements(View v,
			ArrayList<HashMap<String, Object>> tmpData) {
		if (v != null) {
			// Refills mHistoryData in place with this search's rows; it backs the new adapter
			// below.
			mHistoryData.clear();
			mHistoryData.addAll(tmpData);
			mHistoryListView = (ListView) findViewById(R.id.list_view);

			FilterAdapter adapter = new FilterAdapter(this, mHistoryData,
					R.layout.simple_list_item_inventory_query, mShowKeys,
					mShowIds);
			mHistoryListView.setAdapter(adapter);
			// The filtered list has its own click listener, which reads rows from
			// mHistoryListView, so a tap resolves against the filtered data and not mData.
			mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						HashMap<String, Object> kv = (HashMap<String, Object>) mHistoryListView
								.getItemAtPosition(position);
						String code = BCUtil.getNotNullString(kv.get("code"));
						onItemSelected(code);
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
	 * Binds filtered rows with a view holder: a row view is inflated once, its child views are
	 * found once and kept in its tag, and recycled rows reuse them. getView inflates
	 * simple_list_item_inventory_query whatever resource the constructor was given.
	 */
	private static class FilterAdapter extends SimpleAdapter {
		private LayoutInflater mInflater;

		public FilterAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);

			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.simple_list_item_inventory_query, null);

				holder = new ViewHolder();
				holder.code = (TextView) convertView
						.findViewById(R.id.item_code);
				holder.name = (TextView) convertView
						.findViewById(R.id.item_name);
				holder.num = (TextView) convertView.findViewById(R.id.item_num);
				holder.arrow = (ImageView) convertView
						.findViewById(R.id.image_arrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// update info
			HashMap<String, Object> kv = (HashMap<String, Object>) getItem(position);
			holder.code.setText(BCUtil.getNotNullString(kv.get("code")));
			holder.name.setText(BCUtil.getNotNullString(kv.get("name")));
			// num is shown with toString rather than getNotNullString, so a row without num throws
			// here.
			holder.num.setText(kv.get("num").toString());

			holder.arrow = (ImageView) convertView
					.findViewById(R.id.image_arrow);

			return convertView;
		}

		static class ViewHolder {
			TextView code;
			TextView name;
			TextView num;
			ImageView arrow;
		}
	}
}
