/*
 * Customer picker that lists cached customers sorted by name, first fetching them from the server
 * while the app's load flag is set. Typing in the search box filters mData by company or contact
 * name, matched directly or through Ch2Pinyin. The matches are put in a new list built from a
 * ViewStub inside mListContainer and bound to a FilterAdapter. Picking a row in either list
 * returns its c_name, contacter, mob and addr as RESULT_OK extras and closes the screen; back
 * returns RESULT_CANCELED. The "customers" cache array is shared with CrmItemActivity, which
 * appends new entries, so onResume rebuilds the rows from it.
 */
package com.oblanor.sword.crm;

import android.app.Activity;
import android.app.ProgressDialog;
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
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

public class CrmMainActivity extends Activity implements AdapterView.OnItemClickListener {
	private static String TAG = "CrmMainActivity";
	SimpleAdapter mAdapter = null;
	/**
	 * Rows of the main list; initData rebuilds them in place and the search filter reads them.
	 */
	ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Keys map to view ids by position: c_name to R.id.c_name, contacter to R.id.contacter, mob to
	 * R.id.mob.
	 */
	private String[] mShowKeys   = new String[]{"c_name", "contacter", "mob"};
	private int[] mShowIds       = new int[]{R.id.c_name, R.id.contacter, R.id.mob};
	

	private ListView mHistoryListView;
	private LinearLayout mListContainer;
	private EditText mSearchName;

	private ListView mListView;

	private ViewStub mViewStub;
	/**
	 * Holds the rows of this screen's latest filter.
	 */
	ArrayList<HashMap<String, Object>> mHistoryData = new ArrayList<HashMap<String, Object>>();
	LinearLayout mListContainerLayout;
	LinearLayout mBlank;
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_main);

		mListContainerLayout = (LinearLayout) findViewById(R.id.layout_list);
		mBlank = (LinearLayout) findViewById(R.id.layout_blank);
		// Only success clears this flag, so a failed load is tried again the next time this screen
		// is created.
		if(AbladeApp.getInstance().isLoadCompany()) {
			this.getCompany();
		}
		initSearch();
		initList();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mAdapter != null) {
			// Rebuilds from the cache so a customer added in CrmItemActivity shows up on return.
			initData(AbladeApp.getInstance().mCacheManager.getJsonArray("customers"));
			mAdapter.notifyDataSetChanged();
			// A search replaced the main list: filter the reloaded rows by it again.
			if (mListView.getParent() == null) {
				// Setting the text to itself fires afterTextChanged and reruns the filter;
				// setSelection puts the cursor back at the end.
				mSearchName.setText(mSearchName.getText());
				mSearchName.setSelection(mSearchName.length());
			}
		}
	}
	
	private void getCompany() {
		JSONObject para = AbladeApp.getInstance().getAppid();
		
		String url = "/crm/company.json";
		BCHttpService svc = new BCHttpService(url, BCHttpService.HttpRequestType.GET);
		svc.setCallback(new BCHttpResultInterface() {

			@Override
			public void resultHandler(JSON result) {
				
				hideWaiting();				
				// The cached array is emptied before the response is added, so a reload replaces
				// the entries instead of duplicating them.
				AbladeApp.getInstance().mCacheManager.getJsonArray("customers").clear();
				AbladeApp.getInstance().mCacheManager.addJsonArray("customers", (JSONArray)result);				
				initData(AbladeApp.getInstance().mCacheManager.getJsonArray("customers"));
				mAdapter.notifyDataSetChanged();
				
				AbladeApp.getInstance().setLoadCompany(false);
			}

			@Override
			public void errorHandler(String errorMsg) {
				
				hideWaiting();
			}
			
			@Override
			public void faultHandler(String faultMsg) {
				
				hideWaiting();
			}
		});
		
		svc.send(para);
		waiting();
	}
	
	protected final void waiting() {
		// Any earlier dialog is dismissed first, so at most one stays open.
		this.hideWaiting();
		mDialog = ProgressDialog.show(this, "", Constants.loading, true);
		mDialog.setInverseBackgroundForced(true);
	}

	private final void hideWaiting() {
		try {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		} catch (Throwable e) { // catch(Throwable e) is OK!
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private void initList() {
		
		mListView = (ListView) findViewById(R.id.list_view);
		mAdapter = new IndexAdapter(this, mData, R.layout.simple_list_item_crm, mShowKeys, mShowIds, "c_name");
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mAdapter.notifyDataSetChanged();
	}

	private void initSearch() {
		
		mSearchName = (EditText) findViewById(R.id.search_txt);
		mListContainer = (LinearLayout) findViewById(R.id.list_view_container);
		
		mSearchName.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@SuppressWarnings("deprecation")
			@Override
			public void afterTextChanged(Editable s) {
				
				// Clears the container so each keystroke shows only the newest result list.
				mListContainer.removeAllViews();	
				final ArrayList<HashMap<String, Object>> tempData = new ArrayList<HashMap<String, Object>>();				
				
				try {
					// The query and the names are compared in lowercase.
					String k = s.toString().toLowerCase();
					for(HashMap<String,Object> kv : mData) {

						// A row without c_name throws here; the catch below then ends the scan,
						// and only the matches found before it are shown.
						String c_name = kv.get("c_name").toString().toLowerCase();
						
						String name   = AbladeApp.Ch2Pinyin(c_name);
										
						// Matches if the query is inside the name or its converted form; an empty
						// query gives indexOf 0 for every name, so all rows match.
						if(c_name.indexOf(k) !=-1 || name.indexOf(k) !=-1) {
							tempData.add(kv);
						} else {
							
							// Contact names are checked only when the company name fails, so each
							// row is added at most once.
							Object contactPara = kv.get("contacter");
							if(contactPara !=null) {	
								
								String contacter = contactPara.toString().toLowerCase();
								if(contacter.indexOf(k) != -1 
									|| AbladeApp.Ch2Pinyin(contacter).indexOf(k) != -1 ) 	//search contacter name
								{
									tempData.add(kv);
								}
							}							
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d(TAG, e.getMessage());
				}

				// A new stub per keystroke; its inflate listener binds the freshly collected
				// matches.
				mViewStub = new ViewStub(CrmMainActivity.this, R.layout.list_view_container);
				mViewStub.setOnInflateListener(new ViewStub.OnInflateListener() {
					public void onInflate(ViewStub stub, View inflated) {
						setUIElements(inflated, tempData);
					}
				});

				mListContainer.addView(mViewStub);
				// Inflating swaps the stub for the layout and calls the listener, which builds the
				// filtered list.
				mViewStub.inflate();
			}
		});
	}

	private void initData(JSONArray customers)
	{
		// An empty array clears the rows and shows the blank view.
		if(customers.isEmpty()) {
			mData.clear();
			mBlank.setVisibility(View.VISIBLE);
			mListContainerLayout.setVisibility(View.GONE);
			return ;
		}
		
		
		// Shallow copy of each JSON object, so the adapter gets a plain HashMap row.
		mData.clear();
		for (int i = 0; i < customers.size(); i++) {
			HashMap<String, Object> kv = new HashMap<String, Object>();
			JSONObject item = (JSONObject) customers.get(i);
			kv.putAll(item);
			
			// mob is stored as a digit string, so 13800000000 becomes "13800000000"; a missing mob
			// gives a null Long, which becomes "null".
			kv.put("mob", "" + item.getLong("mob"));			
			mData.add(kv);
		}
		
		// String.compareTo orders by character code and is case-sensitive, so "Zeta" sorts before
		// "alpha".
		Collections.sort(mData, new Comparator<HashMap<String, Object>>() {
			@Override
			public int compare(HashMap<String, Object> o1,
					HashMap<String, Object> o2) {

				return o1.get("c_name").toString()
						.compareTo(o2.get("c_name").toString());
			}
		});

		// Shows the list and hides the blank view when rows exist.
		if (mData.isEmpty()) {
			mBlank.setVisibility(View.VISIBLE);
			mListContainerLayout.setVisibility(View.GONE);
		} else {
			mBlank.setVisibility(View.GONE);
			mListContainerLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {					
		try {
			
			@SuppressWarnings("unchecked")
			HashMap<String, String> kv = (HashMap<String, String>) mListView
					.getItemAtPosition(position);
			
			this.onItemSelected(kv, position);
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	public void onAdd(View view) {

		Intent intent = new Intent(this, CrmItemActivity.class);	
		startActivity(intent);
	}
	
	private void setUIElements(View v, ArrayList<HashMap<String, Object>> tmpData) {
		
		if (v != null) {
		
			// The list is refilled in place, because the FilterAdapter below is built over this
			// same list.
			mHistoryData.clear();
			mHistoryData.addAll(tmpData);
			
			// Looked up from the whole window, so it returns the first view with this id in the
			// hierarchy.
			mHistoryListView = (ListView) findViewById(R.id.list_view);

			FilterAdapter adapter = new FilterAdapter(this, mHistoryData, R.layout.simple_list_item_crm, mShowKeys, mShowIds);
			mHistoryListView.setAdapter(adapter);
			
			mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					try {	
										
						@SuppressWarnings("unchecked")
						HashMap<String, String> kv = (HashMap<String, String>) mHistoryListView.getItemAtPosition(position);
						CrmMainActivity.this.onItemSelected(kv, position);
						
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
					}
				}
			});
			registerForContextMenu(mHistoryListView);
		}
	}
	
	/**
	 * Only keys present in the row become extras; c_name, contacter and addr are passed through
	 * getNotNullString, and mob is passed as stored.
	 */
	private void onItemSelected(HashMap<String, String> kv, int position)
	{
		Intent intent = new Intent();
		if (kv.containsKey("c_name")) {
			intent.putExtra("c_name", BCUtil.getNotNullString(kv.get("c_name")).toString());
		}
		if (kv.containsKey("contacter")) {
			intent.putExtra("contacter", BCUtil.getNotNullString(kv.get("contacter")).toString());
		}
		if (kv.containsKey("mob")) {
			intent.putExtra("mob", kv.get("mob"));
		}
		if (kv.containsKey("addr")) {
			intent.putExtra("addr", BCUtil.getNotNullString(kv.get("addr")).toString());
		}
		setResult(RESULT_OK, intent);
		this.finish();
	}
	
	@Override
    public void onBackPressed() {
		Intent intent = new Intent();		
		// Always cancels with an empty intent and finishes without calling super.
		setResult(RESULT_CANCELED, intent);
		this.finish();
	}
	
	public void onBackClick(View v) {
		onBackPressed();
	}
		
	/**
	 * Binds rows by hand in getView using a ViewHolder; the from and to arrays passed to super are
	 * not used by this getView.
	 */
	private static class FilterAdapter extends SimpleAdapter {
		private LayoutInflater mInflater;
		
		public FilterAdapter(Context context,
				List<? extends Map<String, ?>> data, 
				int resource,
				String[] from, 
				int[] to) {
			
			super(context, data, resource, from, to);
			mInflater = LayoutInflater.from(context);
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			if (convertView == null) {
				// Always inflates simple_list_item_crm, whatever resource the constructor got.
				convertView = mInflater.inflate(R.layout.simple_list_item_crm, null);

				holder = new ViewHolder();
				holder.c_name = (TextView) convertView.findViewById(R.id.c_name);
				holder.contacter = (TextView) convertView.findViewById(R.id.contacter);
				holder.mob = (TextView) convertView.findViewById(R.id.mob);	
				holder.img = (ImageView) convertView.findViewById(R.id.image_arrow);
				convertView.setTag(holder);			
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A missing mob or contacter shows an empty text, not that of the recycled row.
			HashMap<String, String> kv = (HashMap<String, String>) getItem(position);

			if (kv.containsKey("c_name")) {
				holder.c_name.setText(kv.get("c_name").toString());
			}
			if (kv.containsKey("mob")) { 
				holder.mob.setText(kv.get("mob").toString());
			} else {
				holder.mob.setText("");
			}
			
			if (kv.containsKey("contacter")) {			
				holder.contacter.setText(kv.get("contacter").toString());
			} else {
				holder.contacter.setText("");
			}
			
			holder.img = (ImageView) convertView.findViewById(R.id.image_arrow);
			
			return convertView;
		}
	
		/**
		 * Caches a row's child views on the row through setTag, so a recycled row skips
		 * findViewById.
		 */
		static class ViewHolder {
			TextView c_name;
			TextView contacter;
			TextView mob;
			ImageView img;
		}
		
	}
}
