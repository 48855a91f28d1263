/*
 * Lists a shop's orders fetched from the server for a chosen time range, with a text filter and
 * tap-to-open details. getOrders sends a GET with a time_ago code, and the response returns
 * through resultHandler into updateDataSrc. That method flattens each JSON order into a map in
 * mData, swapping bid for a branch name, and sorts by sn_show. Typing in the search box fills the
 * container with a freshly inflated list of matching mData rows, and each new response re-applies
 * the current text. Both lists open OrderDetailActivity with the raw JSON order found in mOrders
 * by sn_show.
 */
package com.oblanor.sword.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.AlterDialogException;
import com.oblanor.sword.order.OrderDetailActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own click listener for the main list and as the HTTP callback target set in
 * getOrders, so server results arrive in resultHandler, errorHandler or faultHandler.
 */
public class ShopQueryOrderActivity extends Activity implements AdapterView.OnItemClickListener, BCHttpResultInterface {
    private final String TAG = "OrdersQueryActivity";
    private ListView mListView, mHistoryListView;
    private EditText mSearchName;
    private LayoutInflater mInflater;
    private Button mSpinner;
    private PopupWindow popupWindow ;
    ViewStub mViewStub;
    /**
     * Spinner labels; their positions are the values stored in mSpinnerSelected and translated to
     * server codes in getOrders.
     */
    private final static String[] mOpts = {"今天", "最近7天", "最近30天"};
    /**
     * Position in mOpts of the current range; starts at 1, so the first fetch uses the second
     * option.
     */
    private int mSpinnerSelected = 1;

    LinearLayout mListContainer;
    SimpleAdapter mAdapter = null;
    /**
     * Rows behind mAdapter and the source that every search filters; rebuilt from scratch on each
     * server response.
     */
    ArrayList<HashMap<String,Object>> mData = new ArrayList<HashMap<String,Object>>();
    /**
     * Holds the rows currently shown by this screen's search list.
     */
    ArrayList<HashMap<String,Object>> mHistoryData = new ArrayList<HashMap<String,Object>>();
    private ProgressBar mProgressBar;
    private ImageView mRefreshBtn ;
    /**
     * Parallel to mShowIds: the value under each key is shown in the view with the id at the same
     * index, so both arrays must keep the same order and length.
     */
    private String[] mShowKeys = new String[] { "bid","sn_show","price" };
    private int[] mShowIds = new int[] {R.id.branch_name,R.id.sn_show,R.id.price};
    /**
     * Last array response kept unchanged so the detail screen gets the original JSON rather than
     * the display map with its translated bid.
     */
    private JSONArray mOrders;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The adapter must exist and initRefreshBtn must run before getOrders, because the request
    	// toggles the progress views and its reply notifies mAdapter.
    	setContentView(R.layout.activity_order_query);
        super.onCreate(savedInstanceState);
        mListView = (ListView)findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);
        mSearchName = (EditText)findViewById(R.id.search_txt);
        mListContainer = (LinearLayout) findViewById(R.id.list_view_container);
        mAdapter = new QueryOrderAdapter(this, mData,
        		R.layout.simple_list_item_shop_order_query,
        		mShowKeys,	mShowIds);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        initRefreshBtn();
        getOrders(mSpinnerSelected);
        initSearchListener();
        initSpinner();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }

    private void updateDataSrc(JSON data) {
    	hideWaiting();
    	// Clears and notifies first, so a non-array or failing response leaves an empty list;
    	// mOrders is then left as it was.
    	mData.clear();
    	mAdapter.notifyDataSetChanged();
    	boolean isArray = data instanceof JSONArray;
    	try{
	    	if (isArray) {
	    		mOrders = (JSONArray)data;
	    		if (! mOrders.isEmpty()) {
		    		for(Iterator<Object> itr=mOrders.iterator();itr.hasNext();) {
		    			HashMap<String, Object> kv = new HashMap<String, Object>();
		    			JSONObject item = (JSONObject)itr.next();
		    			for (Iterator<String> keyItr=item.keySet().iterator();keyItr.hasNext();) {
		    				String k = keyItr.next();
		    				// bid is stored as the branch name from AbladeApp, which is also what
		    				// the search and both lists show.
		    				if(k.equals("bid")) {
		    					kv.put(k, AbladeApp.getInstance().getBranchName(item.get(k).toString()));
			    			} else {
				    			kv.put(k, item.get(k));
			    			}
		    			}
		    			mData.add(kv);
		    		}
		    		// Orders by plain string comparison of sn_show, so "A10" sorts before "A9"; a
		    		// row without sn_show throws here and the catch leaves mData unsorted.
		    		Collections.sort(mData, new Comparator<HashMap<String, Object>>() {
					@Override
					public int compare(HashMap<String, Object> o1,
							HashMap<String, Object> o2) {
						return o1.get("sn_show").toString().compareTo(o2.get("sn_show").toString());
					}
		    		});
		    		mAdapter.notifyDataSetChanged();
	    		}
	    		else
	    			Toast.makeText(this, "今日无销售数据！", Toast.LENGTH_SHORT).show();
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	// A search replaced the main list: filter the new rows by it again.
    	if (mListView.getParent() == null) {
    		// Setting the same text fires afterTextChanged again, rebuilding the search list from
    		// the new mData; setSelection puts the cursor back at the end, since setText moves it.
    		mSearchName.setText(mSearchName.getText());
    		mSearchName.setSelection(mSearchName.length());
    	}
    }

   /**
    * Every edit rebuilds the search results from mData. sn_show is matched case-insensitively. A
    * branch matches on the pinyin of its name or on its lowercased name. Empty text matches every
    * row, because indexOf("") is 0.
    */
   private void initSearchListener() {
	   mSearchName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Drops whatever the container held, the main list or an earlier search list,
				// which is what the getParent check in updateDataSrc detects.
				mListContainer.removeAllViews();
				final ArrayList<HashMap<String, Object>> tempData = new ArrayList<HashMap<String,Object>>();
				try {
					for (HashMap<String, Object> kv : mData) {
						// Lowercased before the pinyin conversion; e.g. typing "ab" also matches
						// sn_show "AB12", since both sides are lowercased.
						String ori_branch = kv.get("bid").toString().toLowerCase();
						String branch = AbladeApp.Ch2Pinyin(ori_branch);
			    		String k = s.toString().toLowerCase();
			    		if(kv.get("sn_show").toString().toLowerCase().indexOf(k) != -1)
			    			tempData.add(kv);
			    		else if(branch.indexOf(k) != -1 || ori_branch.indexOf(k) != -1)
			    			tempData.add(kv);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				// A new stub is made per edit because a stub can inflate only once; inflate swaps
				// it for the layout and calls the listener right away, so setUIElements runs
				// before afterTextChanged returns.
				mViewStub = new ViewStub(ShopQueryOrderActivity.this, R.layout.list_view_container);
				mViewStub.setOnInflateListener(new ViewStub.OnInflateListener() {
					@Override
					public void onInflate(ViewStub stub, View inflated) {
						setUIElements(inflated,tempData);
					}});
					mListContainer.addView(mViewStub);
					mViewStub.inflate();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			// The row is the map from mData; a missing or non-String sn_show throws and is only
			// logged, so no screen opens.
			String sn_show = ((String) ((HashMap<String, Object>) mListView.getItemAtPosition(position)).get("sn_show")).toString();
			showOrderDetail(sn_show);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private void setUIElements(View v, ArrayList<HashMap<String, Object>> tmpData) {
		if (v != null) {
			mHistoryData.clear();
			mHistoryData.addAll(tmpData);
			// The lookup searches the whole window, so it finds the newly inflated list only
			// because removeAllViews dropped the previous view holding this id.
			mHistoryListView = (ListView) findViewById(R.id.list_view);
			// The adapter reads mHistoryData directly, so clearing and refilling it above decides
			// what the search list shows.
			final SimpleAdapter adapter = new SimpleAdapter(ShopQueryOrderActivity.this,
	    			mHistoryData, R.layout.simple_list_item_shop_order_query, mShowKeys, mShowIds);
			mHistoryListView.setAdapter(adapter);
			mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					try {
						String sn_show = ((HashMap<String, Object>) mHistoryListView.getItemAtPosition(position)).get("sn_show").toString();
						showOrderDetail(sn_show);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
					}
				}});
	    	registerForContextMenu(mHistoryListView);
		}
	}

	private void showOrderDetail(String sn_show) {
		String data = null;
		Intent intent = new Intent(this,OrderDetailActivity.class);
		// Linear search for the first order whose original sn_show equals the tapped one; with no
		// match the detail screen still opens, just without the "data" extra.
		for (Object o : mOrders) {
			if(sn_show.equals(((JSONObject)o).get("sn_show"))) {
				data = o.toString();
				break;
			}
		}
		if (data != null)	intent.putExtra("data", data);
		// Tells OrderDetailActivity which screen opened it.
		intent.putExtra("source", "QueryOrderActivity");
        startActivity(intent);
	}

	public void initSpinner() {
    	mInflater = getLayoutInflater();
        mSpinner = (Button) findViewById(R.id.spinner);
        mSpinner.setText("销售： "+mOpts[mSpinnerSelected]);
    }

    public void onSpinnerClick(View v) {
    	// Arrow points up while the popup is open; the dismiss listener and dismissPopupWindow set
    	// it back down.
    	mSpinner.setCompoundDrawablesWithIntrinsicBounds(null, null,getResources().getDrawable(R.drawable.title_tag_up), null);
    	View view = mInflater.inflate(R.layout.popup_opt_layout, null);
    	// Popup matches the button's width and sizes its height to the option list.
    	popupWindow = new PopupWindow(view, mSpinner.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
    	final ListView list = (ListView) view.findViewById(R.id.list);
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(ShopQueryOrderActivity.this, R.layout.simple_list_item_1, R.id.text1,mOpts);
    	list.setAdapter(adapter);
    	// The background with focusable and outside-touchable settings lets a touch outside the
    	// popup close it, which fires the dismiss listener.
    	popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popmenu_bg));
    	popupWindow.setFocusable(true);
    	popupWindow.setOutsideTouchable(true);
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				String data = list.getItemAtPosition(arg2).toString();
				// The chosen position becomes the new range, so later refreshes reuse it.
				mSpinnerSelected = arg2;
				mSpinner.setText("销售： "+data);
				getOrders(mSpinnerSelected);
				dismissPopupWindow();
			}});
    	popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				toggleSpinnerNormal();
			}
		});
    	popupWindow.showAsDropDown(mSpinner,0,0);
    }

    private void toggleSpinnerNormal(){
    	mSpinner.setCompoundDrawablesWithIntrinsicBounds(null, null,getResources().getDrawable(R.drawable.title_tag_down), null);
    }

    private void dismissPopupWindow() {
    	if(popupWindow!=null && popupWindow.isShowing()) popupWindow.dismiss();
    	toggleSpinnerNormal();
    }

    private void initRefreshBtn() {
        mProgressBar = (ProgressBar)findViewById(R.id.refresh_progress);
        mRefreshBtn = (ImageView)findViewById(R.id.refresh_btn);
    }



    private void waiting() {
    	mProgressBar.setVisibility(View.VISIBLE);
        mRefreshBtn.setVisibility(View.GONE);
    }

    private void hideWaiting() {
    	mProgressBar.setVisibility(View.GONE);
        mRefreshBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a re-login dialog instead of fetching when no app id is available; otherwise a reply
     * comes later through one of the three handlers.
     */
    private void getOrders(int selected) {
    	JSONObject para = AbladeApp.getInstance().getAppid();
    	if (para == null) {
            new AlertDialog.Builder(this).
            setTitle("网络错误").
            setNegativeButton("取消", null).
            setMessage("请重新登录").show();
    	} else {
    		// map the spinner position to the server's time_ago code
    		int timeAgo = 0;
        	// Example: position 1, the default, sends time_ago 4; any position outside 0 to 2
        	// sends 0.
        	switch(selected) {
	            case 0: timeAgo = 1;break;
	            case 1: timeAgo = 4;break;
	            case 2: timeAgo = 3;break;
	            default:break;
        	}
        	waiting();
    		// Adds time_ago to the object returned by getAppid before it is sent.
    		para.put("time_ago", timeAgo);
    		BCHttpService svc = new BCHttpService("/shop/order.json",BCHttpService.HttpRequestType.GET);
            svc.setCallback(this);
            svc.send(para);
    		Log.d(TAG, "send para "+para);
    	}
    }

    @Override
    public void onBackPressed() {
    	// Resets the progress views before leaving, even if a request is still pending.
    	hideWaiting();
        super.onBackPressed();
    }

    public void onBackClick(View v) {
    	hideWaiting();
        onBackPressed();
    }

    /**
     * Shows the maps exactly as SimpleAdapter would, binding mShowKeys to mShowIds.
     */
    class QueryOrderAdapter extends SimpleAdapter {
    	Context mCtxt = null;

		public QueryOrderAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			mCtxt = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}
	}

	/**
	 * Builds rows itself instead of using SimpleAdapter binding, reading sn_show, bid and price
	 * straight from each map.
	 */
	private static class FilterAdapter extends SimpleAdapter {
    	private LayoutInflater mInflater ;
    	private Context mCtxt = null;

		public FilterAdapter(Context context, List<? extends Map<String, ?>> data, int resource,String[] from, int[] to) {
			super(context, data, resource, from, to);
			mInflater = LayoutInflater.from(context);
			mCtxt = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder ;
			// A recycled row keeps its ViewHolder in the view tag, so the findViewById lookups run
			// only when a row is first inflated.
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.simple_list_item_shop_order_query, null);
				holder= new ViewHolder();
				holder.sn = (TextView) convertView.findViewById(R.id.item_sn);
				holder.bid = (TextView) convertView.findViewById(R.id.branch_name);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.arrow = (ImageView)convertView.findViewById(R.id.image_arrow);
				convertView.setTag(holder);
			}else
			holder = (ViewHolder) convertView.getTag();
			HashMap<String,Object> kv = (HashMap<String, Object>) getItem(position);
			// Every map must hold sn_show, bid and price; a missing one throws when toString is
			// called.
			holder.sn.setText(kv.get("sn_show").toString());
			holder.bid.setText(kv.get("bid").toString());
			holder.price.setText(kv.get("price").toString());
			holder.arrow = (ImageView)convertView.findViewById(R.id.image_arrow);
			return convertView;
		}
		static class ViewHolder{
			TextView sn;
			TextView bid;
			TextView price;
			ImageView arrow;
		}
	}

	@Override
	public void resultHandler(JSON result) {
		// Called with the parsed reply of the request sent in getOrders.
		updateDataSrc(result);
	}

    @Override
    public void errorHandler(String errorMsg) {
        // Both failure paths stop the progress indicator and keep the current list, showing the
        // same retry message.
        hideWaiting();
        new AlterDialogException(this, "操作失败，请检查网络并重试");
    }

    @Override
    public void faultHandler(String faultMsg) {
        hideWaiting();
        new AlterDialogException(this, "操作失败，请检查网络并重试");
    }

    /**
     * Refetches with the current range, sending the same time_ago code as the last spinner choice.
     */
    public void onRefresh(View v) {
        getOrders(mSpinnerSelected);
    }
}
