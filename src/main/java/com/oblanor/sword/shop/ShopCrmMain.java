/*
 * Loads the shop's customers and shows them in a searchable list, opening a member's details when
 * a row is tapped. onCreate first builds the list and its adapter around mHistoryData, then
 * getCrmIds asks the server for customer ids. The cache manager picks out the ids that need
 * fetching, and getCrm downloads those records. Both paths end in initData, which reloads every
 * row from the cached "customers" array into mData and mHistoryData. onSearch later refills
 * mHistoryData from mData in place, and a single progress dialog in mDialog covers each network or
 * search step.
 */
package com.oblanor.sword.shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.base.BCUtil;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.Constants;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.AlterDialogException;
import com.oblanor.sword.comp.IndexAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopCrmMain extends Activity implements
		AdapterView.OnItemClickListener {
	private static String TAG = "ShopCrmMain";
	/**
	 * The list the adapter displays, while mData holds the full unfiltered set.
	 */
	ArrayList<HashMap<String, Object>> mHistoryData = new ArrayList<HashMap<String, Object>>();
	private LinearLayout mListContainerLayout;
	private ListView mListView;
	private LinearLayout mBlank;
	private ViewStub mViewStub;
	private EditText mSearchName;
	SimpleAdapter mAdapter = null;
	/**
	 * Rebuilt only by initData from the cached "customers" array; onSearch reads it but never
	 * changes it.
	 */
	ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private LinearLayout mListContainer;
	/**
	 * Paired by position with mShowIds, so "sn" is shown in R.id.sn, "c_name" in R.id.c_name and
	 * "mob" in R.id.mob; both arrays must keep the same length and order.
	 */
	private String[] mShowKeys = new String[] { "sn", "c_name", "mob" };
	private int[] mShowIds = new int[] { R.id.sn, R.id.c_name, R.id.mob };
	/**
	 * At most one dialog is tracked: waiting dismisses any earlier one before showing a new one,
	 * and hideWaiting nulls the field.
	 */
	protected ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_crm_main);
		mListContainerLayout = (LinearLayout) this
				.findViewById(R.id.layout_list);
		mBlank = (LinearLayout) this.findViewById(R.id.layout_blank);
		mBlank.setVisibility(View.GONE);
		initSearch();
		// Runs after initSearch, so mAdapter already exists when the responses call
		// notifyDataSetChanged.
		getCrmIds();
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

	private void initSearch() {
		mSearchName = (EditText)findViewById(R.id.search_txt);
		mSearchName.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mSearchName.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down half of an Enter press searches, so the matching key-up cannot
				// start a second search; returning true consumes the key.
				if (event.getAction() == KeyEvent.ACTION_DOWN &&
			            keyCode == KeyEvent.KEYCODE_ENTER) {
					onSearch(null);
					return true;
			        }
			        return false;
			}
			
		});
		
		mListContainer = (LinearLayout) findViewById(R.id.list_view_container);
		// The stub is added to the container and then inflated, which swaps in
		// list_view_container; only after that can setUIElements find R.id.list_view.
		mViewStub = new ViewStub(this, R.layout.list_view_container);
		mListContainer.addView(mViewStub);
		mViewStub.inflate();
		setUIElements(mViewStub, mHistoryData);
		mListContainerLayout.setVisibility(View.VISIBLE);
		mSearchName.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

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

	public void onSearch(View v) {
		// The filter is posted to the main thread 100 ms after the dialog is shown; the Runnable's
		// final hideWaiting closes it again.
		waiting();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// The list is cleared and refilled in place because the adapter holds this same
				// list object; assigning a new list would not reach the adapter.
				mHistoryData.clear();
				try {
					String key = mSearchName.getText().toString();
					if (key == null || "" == key) {
						mHistoryData.addAll(mData);
					} else {
						// match on the name itself or on its pinyin
						for (HashMap<String, Object> kv : mData) {
							String name = BCUtil
									.getNotNullString(kv.get("c_name"));
							// Plain substring match against the name and against the string
							// AbladeApp.Ch2Pinyin returns for it; either hit keeps the row.
							if (name.indexOf(key) != -1 ||
							AbladeApp.Ch2Pinyin(name).indexOf(key) != -1) {
								mHistoryData.add(kv);
							}
						}
					}
				} catch (Exception ex) {
					// An exception stops filtering but still falls through to the notify and
					// hideWaiting calls, so the dialog closes and the list shows whatever rows
					// were added before the failure.
					Log.d(TAG, null == ex.getMessage() ? "" : ex.getMessage());
				}
				mAdapter.notifyDataSetChanged();
				hideWaiting();
			}
		}, 100);
	}

	private void initData(JSONArray info) {
		// A null result returns early and leaves the current lists unchanged; an empty one empties
		// them, or the list would keep the customers shown before.
		if (null == info)
			return;
		mData.clear();
		for (int i = 0; i < info.size(); i++) {
			HashMap<String, Object> kv = new HashMap<String, Object>();
			// Each JSON object is copied into a new HashMap, which is the row type the adapter and
			// the cast in onItemClick expect.
			kv.putAll(info.getJSONObject(i));
			mData.add(kv);
		}
		mHistoryData.clear();
		mHistoryData.addAll(mData);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		try {
			// Positions refer to the filtered mHistoryData, so the row matches what is on screen
			// and not its index in mData.
			HashMap<String, Object> kv = (HashMap<String, Object>) mListView
					.getItemAtPosition(position);
			onItemSelected(kv, position);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
	}

	public void onAdd(View v) {
		Intent intent = new Intent(ShopCrmMain.this, AddMemberActivity.class);
		startActivity(intent);
	}

	private void setUIElements(View v,
			ArrayList<HashMap<String, Object>> tmpData) {
		if (v == null)
			return;
		mListView = (ListView) findViewById(R.id.list_view);
		// During onCreate mData is still empty, so the adapter starts with no rows; they arrive
		// later through initData and notifyDataSetChanged.
		mHistoryData.addAll(mData);
		mAdapter = new IndexAdapter(this, mHistoryData,
				R.layout.simple_list_item_shop_crm, mShowKeys, mShowIds,
				"c_name");
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	private void onItemSelected(HashMap<String, Object> kv, int position) {
		Intent intent = new Intent(this, MemberTabActivity.class);
		// Only the row's "_id" is used, to read the full customer from the cache. A row without
		// "_id" throws NullPointerException here, which onItemClick catches and logs.
		intent.putExtra("data", AbladeApp.getInstance().mCacheManager
				.getJsonObj("customers", kv.get("_id").toString()).toJSONString());
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onBackClick(View v) {
		Log.d(TAG, "on back click");
		this.onBackPressed();
	}

	/**
	 * Uses the view-holder pattern: a row view is inflated once, its child views are stored in its
	 * tag, and later reuse only rebinds text. Each field is set only when its key is present, and
	 * "sn" is shown in the view with id contacter.
	 */
	private static class FilterAdapter extends SimpleAdapter {
		private LayoutInflater mInflater;
		static class ViewHolder {
			TextView c_name;
			TextView mob;
			TextView sn;
			ImageView img;
		}

		public FilterAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.simple_list_item_crm, null);
				holder = new ViewHolder();
				holder.c_name = (TextView) convertView
						.findViewById(R.id.c_name);
				holder.sn = (TextView) convertView
						.findViewById(R.id.contacter);
				holder.mob = (TextView) convertView
						.findViewById(R.id.mob);
				holder.img = (ImageView) convertView
						.findViewById(R.id.image_arrow);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, Object> kv = (HashMap<String, Object>) getItem(position);
			if (kv.containsKey("c_name")) {
				holder.c_name.setText(kv.get("c_name").toString());
			}
			if (kv.containsKey("mob")) {
				holder.mob.setText(kv.get("mob").toString());
			}
			if (kv.containsKey("sn")) {
				holder.sn.setText(kv.get("sn").toString());
			}
			holder.img = (ImageView) convertView
					.findViewById(R.id.image_arrow);

			return convertView;
		}

	}
	
	protected final void waiting() {
		Log.d(TAG, "showWaiting");
		// Closing any earlier dialog first keeps a repeated call from leaving a dialog on screen
		// that no field refers to.
		hideWaiting();
		mDialog = ProgressDialog.show(this, "", Constants.loading, true);
	}

	private final void hideWaiting() {
		try {
			Log.d(TAG, "dismiss waiting");
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		} catch (Throwable e) {
			Log.e(TAG, "[showWaiting]" + e.getMessage());
		}
	}
	
	private void getCrmIds() {
		// The request body is the object returned by AbladeApp.getAppid.
		JSONObject para = AbladeApp.getInstance().getAppid();
    	final BCHttpService svc = new BCHttpService(
    			"/crm/custom/get_ids.json", BCHttpService.HttpRequestType.GET);
		svc.setCallback(new BCHttpResultInterface() {
			@Override
			public void resultHandler(JSON json) {
				// fetch only the customers whose cached copy is outdated
				JSONArray idsToFetch = AbladeApp.getInstance().mCacheManager.
						getUpdateIds("customers", (JSONArray)json);
				// Either branch fills the list from the cache and not from the response itself.
				// When records must be fetched, the dialog stays open until getCrm's callbacks
				// close it.
				if(!idsToFetch.isEmpty()) {
					getCrm(idsToFetch);
				}else {
					initData(AbladeApp.getInstance()
							.mCacheManager.getJsonArray("customers"));
					if(null != mAdapter)
						mAdapter.notifyDataSetChanged();
					hideWaiting();
				}
			}

			@Override
			public void errorHandler(String errorMsg) {
				hideWaiting();
				// Both failure paths close the dialog and show the message in an error dialog,
				// leaving the current list as it was.
				new AlterDialogException(ShopCrmMain.this, "获取会员失败, " + errorMsg);
			}

			@Override
			public void faultHandler(String faultMsg) {
				hideWaiting();
				new AlterDialogException(ShopCrmMain.this, "获取会员失败, " + faultMsg);
			}
		});
		// The dialog is shown after the callback is registered and just before the request is
		// sent.
		waiting();
		svc.send(para);
	}
	
	private void getCrm(JSONArray ids) {
		JSONObject para = AbladeApp.getInstance().getAppid();
		final BCHttpService svc = new BCHttpService(
				"/crm/custom/find_by_ids.json", BCHttpService.HttpRequestType.POST);
		// The ids from getUpdateIds are added to the app-id object and sent as the POST body.
		para.put("ids", ids);
		svc.setCallback(new BCHttpResultInterface() {
			@Override
			public void resultHandler(JSON json) {
				JSONArray fetched =  (JSONArray)json;
				AbladeApp.getInstance().mCacheManager.
						addJsonArray("customers", fetched);
				initData(AbladeApp.getInstance()
						.mCacheManager.getJsonArray("customers"));
				if(null != mAdapter)
					mAdapter.notifyDataSetChanged();
				hideWaiting();
			}

			@Override
			public void errorHandler(String errorMsg) {
				hideWaiting();
				new AlterDialogException(ShopCrmMain.this, "获取会员失败, " + errorMsg);
			}

			@Override
			public void faultHandler(String faultMsg) {
				hideWaiting();
				new AlterDialogException(ShopCrmMain.this, "获取会员失败, " + faultMsg);
			}
		});
		svc.send(para);
	}

}
