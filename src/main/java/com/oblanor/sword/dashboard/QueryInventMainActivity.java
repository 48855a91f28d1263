/*
 * Shows the distinct inventory types or brands as a list of rows and opens the inventory list for
 * the tapped one. fetchData requests /inventory.json. onFetchDataDone stores the result as the
 * app-wide inventory cache, rebuilds the type and brand sets from it and shows the set that mKey
 * selects. The type and brand buttons switch the shown set and update mKey, and a row tap sends
 * mKey along with the row's title.
 */
package com.oblanor.sword.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpService;
import com.oblanor.base.BCUtil;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.Constants;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.CommonSimpleAdapter;
import com.oblanor.sword.comp.SimpleListViewActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class QueryInventMainActivity extends SimpleListViewActivity {
	private final String TAG = "InventoryActivity";
	private Button mTypeBtn;
	private Button mBrandBtn;
	/**
	 * Names the JSON field behind the shown set, "i_type" or "brand". It chooses which set is
	 * shown again after a fetch and is sent as the filter key when a row is tapped.
	 */
	String mKey = "i_type";
	private HashMap<String, String> mInventoryTypes = new HashMap<String, String>();
	private HashMap<String, String> mInventoryBrands = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_inventory_query_main);
		super.onCreate(savedInstanceState);

		mTypeBtn = (Button) findViewById(R.id.btn_type);
		mBrandBtn = (Button) findViewById(R.id.btn_brand);
		mListView.setOnItemClickListener(new OnItemListSelectedListener());
		mTypeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateDataBySrc(mInventoryTypes);
				mKey = "i_type";
			}

		});
		mBrandBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateDataBySrc(mInventoryBrands);
				mKey = "brand";
			}

		});
	}

	@Override
	protected void fetchData() {
		JSONObject para = AbladeApp.getInstance().getAppid();
		BCHttpService svc = new BCHttpService("/inventory.json",
				BCHttpService.HttpRequestType.GET);
		svc.setCallback(this);
		svc.send(para);
	}

	@Override
	protected boolean isNeedFetchData() {
		return AbladeApp.getInstance().mInenvts == null
				|| AbladeApp.getInstance().mInenvts.isEmpty();
	}

	/**
	 * The maps act as sets of distinct values, rebuilt from the cached inventory. The "title" value
	 * is never shown.
	 */
	private void updateData() {
		mInventoryTypes.clear();
		mInventoryBrands.clear();
		Iterator<Object> itr = AbladeApp.getInstance().mInenvts.iterator();
		while (itr.hasNext()) {
			JSONObject item = (JSONObject) itr.next();
			String type = BCUtil.getNotNullString(item.get("i_type"));
			mInventoryTypes.put(type, "title");

			String brand = BCUtil.getNotNullString(item.get("brand"));
			mInventoryBrands.put(brand, "title");
		}
	}

	@Override
	protected void onFetchDataDone(JSON result) {
		this.hideWaiting();
		// A null result rebuilds the sets from the existing cache without replacing it.
		if (result == null) {
			updateData();
			if (mKey.equals("i_type")) {
				updateDataBySrc(mInventoryTypes);
			} else {
				updateDataBySrc(mInventoryBrands);
			}
			return;
		} else {
			try {
				AbladeApp.getInstance().mInenvts = (JSONArray) result;
				// An empty response still replaces the cache but returns before the sets and the
				// list are rebuilt, so the previous rows stay on screen.
				if (AbladeApp.getInstance().mInenvts.isEmpty()) {
					return;
				} else {
					updateData();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (mKey.equals("i_type")) {
				updateDataBySrc(mInventoryTypes);
			} else {
				updateDataBySrc(mInventoryBrands);
			}
		}
	}

	void updateDataBySrc(HashMap<String, String> map) {
		mData.clear();

		// An empty set gets the placeholder, written into the passed map itself, so one row is
		// still shown; QueryInventActivity treats that value as matching every item.
		if (map.size() == 0) {
			map.put("未知", "title");
		}
		// Rows follow HashMap iteration order, so the categories are not sorted.
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			String key = entry.getKey();
			HashMap<String, Object> kv = new HashMap<String, Object>();
			kv.put("title", key);
			mData.add(kv);
		}
		notifyDataSetChanged();
	}

	@Override
	protected SimpleAdapter createSimpleAdapter() {
		return new CommonSimpleAdapter(this, mData,
				R.layout.simple_list_item_arrow, new String[] { "title" },
				new int[] { R.id.item_title });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Hides the waiting indicator before the screen is left.
		hideWaiting();
		super.onBackPressed();
	}

	public void onBackClick(View v) {
		onBackPressed();
	}

	public void onRefresh(View v) {
		// Shows the waiting indicator; onFetchDataDone hides it when the response arrives.
		this.waiting();
		fetchData();
	}

	class OnItemListSelectedListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			try {
				HashMap<String, Object> kv = (HashMap<String, Object>) mListView
						.getItemAtPosition(position);
				Intent intent = null;
				// The screen opened depends on the appid: one specific appid opens
				// QueryInventActivity, and any other opens ShopQueryInventActivity. Both get mKey
				// twice, under PRODUCT_CATE and under "key".
				if (AbladeApp.getInstance().getAppid().getString("appid")
						.equals("10001")) {
					intent = new Intent(QueryInventMainActivity.this,
							QueryInventActivity.class);
				} else {
					intent = new Intent(QueryInventMainActivity.this,
							ShopQueryInventActivity.class);
				}
				// create intent
				intent.putExtra(Constants.PRODUCT_CATE, mKey);
				intent.putExtra("key", mKey);
				// Each row map holds only "title", so the first entry's value is the category
				// string.
				String value = kv.entrySet().iterator().next().getValue()
						.toString();
				intent.putExtra("value", value);
				QueryInventMainActivity.this.startActivity(intent);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}

	}
}
