/*
 * Lists either product types or product brands from the app-wide lists, and opens
 * OrderCategoryActivity for the tapped entry. mSortTp holds which of the two lists is shown. The
 * type and brand buttons switch between them and rebuild the rows. A refresh first fetches all
 * product ids, then asks the cache manager which of those need updating. It then downloads only
 * those products, stores them in the cache and rebuilds the list. Each row carries a single
 * "title" value, which the adapter maps to the row's title view.
 */
package com.oblanor.sword.order;

import android.app.AlertDialog;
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
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.base.BCUtil;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.CommonSimpleAdapter;
import com.oblanor.sword.comp.SimpleListViewActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderCreateActivity extends SimpleListViewActivity {
	final private String TAG = "OrderCreateActivity";
	private Button mTypeBtn;
	private Button mBrandBtn;
	/**
	 * Either "i_type" or "brand"; it selects the source list in updateData and is passed on as the
	 * "type" extra.
	 */
	String mSortTp = "i_type";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d(TAG, "onCreate");

		// The layout is set before the superclass onCreate runs, and mListView is used only after
		// that call.
		setContentView(R.layout.activity_order_create);

		super.onCreate(savedInstanceState);

		mListView.setOnItemClickListener(new OnItemListSelectedListener());
		this.initBtn();
		this.updateData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "on new intent");
		super.onNewIntent(intent);
		setContentView(R.layout.activity_order_create);
		this.initBtn();
		this.updateData();
	}

	@Override
	protected void fetchData() {
		this.getProductIds();
	}

	@Override
	protected boolean isNeedFetchData() {
		return false;
	}

	@Override
	protected void onFetchDataDone(JSON result) {
		if (result != null) {
			// The result is read as a JSONArray of product ids; when the cache reports nothing
			// new, the list is simply rebuilt from the current type or brand list.
			JSONArray idsToFetch = AbladeApp.getInstance().mCacheManager
					.getUpdateIds("products", (JSONArray) result);
			if (!idsToFetch.isEmpty()) {
				Log.d(TAG, "get products ids " + idsToFetch.toJSONString());
				this.getProduct(idsToFetch);
			} else {
				this.updateData();
			}
		}

	}

	private void updateData() {
		if (this.mSortTp.equals("i_type")) {
			this.updateDataBySrc(AbladeApp.getInstance().mProductTypes);
		} else {
			this.updateDataBySrc(AbladeApp.getInstance().mProductBrands);
		}
	}

	void updateDataBySrc(ArrayList<String> type_brand) {
		// Rows are replaced rather than appended, so switching lists never mixes types and brands.
		mData.clear();
		for (String title : type_brand) {
			HashMap<String, Object> kv = new HashMap<String, Object>();
			kv.put("title", title);
			mData.add(kv);
		}
		this.notifyDataSetChanged();
	}

	@Override
	protected SimpleAdapter createSimpleAdapter() {
		return new CommonSimpleAdapter(this, mData,
				R.layout.simple_list_item_arrow, new String[] { "title" },
				new int[] { R.id.item_title });
	}

	private void initBtn() {
		this.mTypeBtn = (Button) this.findViewById(R.id.btn_type);
		this.mBrandBtn = (Button) this.findViewById(R.id.btn_brand);
		mTypeBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The rows are rebuilt before mSortTp changes; mSortTp only matters for later item
				// taps and updateData calls.
				OrderCreateActivity.this
						.updateDataBySrc(AbladeApp.getInstance().mProductTypes);
				mSortTp = "i_type";
			}
		});

		mBrandBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderCreateActivity.this
						.updateDataBySrc(AbladeApp.getInstance().mProductBrands);
				mSortTp = "brand";
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onBackClick(View v) {
		onBackPressed();
	}

	public void onRefresh(View v) {
		this.waiting();
		this.fetchData();
	}

	private void getProductIds() {
		waiting();
		JSONObject para = AbladeApp.getInstance().getAppid();
		// With no app id there is nothing to send, so the waiting dialog is closed and the user is
		// asked to log in again.
		if (para == null) {
			hideWaiting();
			new AlertDialog.Builder(this).setTitle("错误").setNegativeButton("取消", null)
					.setMessage("请重新登录").show();
		} else {
			BCHttpService svc = new BCHttpService(
					"/base/product/get_ids.json",
					BCHttpService.HttpRequestType.GET);
			svc.setCallback(this);
			svc.send(para);
		}
	}

	private void getProduct(JSONArray ids) {
		waiting();
		JSONObject para = AbladeApp.getInstance().getAppid();
		BCHttpService svc = new BCHttpService(
				"/base/product/find_by_ids.json",
				BCHttpService.HttpRequestType.POST);

		// The ids ride in the same object as the app id fields, sent by POST.
		para.put("ids", ids);
		svc.setCallback(new BCHttpResultInterface() {
			@Override
			public void resultHandler(JSON result) {
				hideWaiting();
				Log.d(TAG, "get products : " + result.toJSONString());
				AbladeApp
						.getInstance()
						.mCacheManager
						.addJsonArray("products", (JSONArray) result);
				updateData();
			}

			@Override
			public void errorHandler(String errorMsg) {
				// Errors and faults only close the dialog; the list keeps its current rows.
				hideWaiting();
			}

			@Override
			public void faultHandler(String faultMsg) {
				hideWaiting();
			}
		});
		svc.send(para);
	}

	@SuppressWarnings("unchecked")
	class OnItemListSelectedListener implements
			android.widget.AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			try {
				HashMap<String, Object> kv = (HashMap<String, Object>) mListView
						.getItemAtPosition(position);

				Log.d("title", BCUtil.getNotNullString(kv.get("title")));
				Log.d("type", mSortTp);

				Intent intent = new Intent(OrderCreateActivity.this,
						OrderCategoryActivity.class);
				// The category screen gets the list kind and the tapped title, with a null title
				// turned into a non-null string by BCUtil.getNotNullString.
				intent.putExtra("type", mSortTp);
				intent.putExtra("title",
						BCUtil.getNotNullString(kv.get("title")));

				startActivity(intent);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}
}
