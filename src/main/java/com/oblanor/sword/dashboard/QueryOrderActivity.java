/*
 * Lists orders fetched from the server for a chosen time range, lets the user filter them by text,
 * and opens the verification screen for a tapped order. getOrders sends a GET request with a range
 * code, and resultHandler passes the JSON reply to updateDataSrc. That method flattens each order
 * into a map in mData, sorts the maps and refreshes the main list. Each edit of the search box
 * copies matching rows into mHistoryData and shows them in a freshly inflated list in place of the
 * main one; a new reply re-runs that filter. Taps on either list look the order up in mOrders by
 * charge_sn_show and pass its raw JSON on.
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
import com.oblanor.sword.order.OrderVerifyTabActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementing BCHttpResultInterface lets the activity itself receive the request's result, error
 * and fault callbacks.
 */
public class QueryOrderActivity extends Activity implements AdapterView.OnItemClickListener, BCHttpResultInterface{

	private final String TAG = "OrdersQueryActivity";
	private ListView mListView;
	/**
	 * Keeps the raw reply array for startOrderVerify, which sends an order's unconverted JSON;
	 * mData holds only display copies.
	 */
	private JSONArray mOrders;

	ArrayList<HashMap<String,Object>> mData = new ArrayList<HashMap<String,Object>>();

	
	/**
	 * Index into mOpts; getOrders maps it to the time_ago code sent to the server.
	 */
	private int mSpinnerSelected = 1;  //=1,last 7 days
	private ProgressBar mProgressBar;
	private ImageView mRefreshBtn;
	private LayoutInflater mInflater;
	private Button mSpinner;
	private static final String[] mOpts = {"今天", "最近7天", "最近30天"};
	private PopupWindow popupWindow;
	/**
	 * Row map keys, bound in order to the views in mShowIds by both adapters.
	 */
	private String[] mShowKeys = {"charge_sn_show", "c_name", "created_at"};
	private int[] mShowIds = {R.id.item_sn,R.id.item_name, R.id.item_time};
	
	LinearLayout mListContainer;

	ViewStub mViewStub;
	/**
	 * This screen's search result. It is replaced on every search.
	 */
	ArrayList<HashMap<String,Object>> mHistoryData = new ArrayList<HashMap<String,Object>>();
    private ListView mHistoryListView;
	private EditText mSearchName;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_order_query);
		super.onCreate(savedInstanceState);
		
		mListView = (ListView) findViewById(R.id.list_view);
		mListView.setOnItemClickListener(this);
		
		//for search
		mSearchName = (EditText) findViewById(R.id.search_txt);
		mListContainer = (LinearLayout) findViewById(R.id.list_view_container);
	   
	    // mAdapter reads mData directly, so updateDataSrc only has to change mData and notify.
	    mAdapter = new QueryOrderAdapter(this, mData, R.layout.simple_list_item_order_query, mShowKeys, mShowIds);
	    mListView.setAdapter(mAdapter);
	    mListView.setOnItemClickListener(this);
	    
	    initRefreshBtn();
		// The first request uses the default range before the spinner label is set; getOrders does
		// not touch mSpinner.
		getOrders(mSpinnerSelected);
		
		initSearchListener();
	    initSpinner();
	}
	  
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Clears and notifies first, so old rows vanish even when the reply is not an array or fails
	 * to parse; in those cases the list stays empty and no message is shown. Every key of each
	 * order is copied, with created_at formatted through the app's getTime.
	 */
	private void updateDataSrc(JSON data){
		hideWaiting();
		Log.d(TAG, data.toJSONString());
		mData.clear();
		mAdapter.notifyDataSetChanged();
		boolean isArray = data instanceof JSONArray;
		try {
			if (isArray) {
				mOrders =(JSONArray) data;
				if (! mOrders.isEmpty()){
					Iterator<Object> itr = mOrders.iterator();
					while (itr.hasNext()){
						HashMap<String,Object> kv = new HashMap<String,Object>();
						JSONObject item = (JSONObject) itr.next();
						Iterator<String> keyItr = item.keySet().iterator();
						while (keyItr.hasNext()){
							String k = keyItr.next();
							if (k.equals("created_at"))
								kv.put(k, AbladeApp.getInstance().getTime(item.get(k).toString()));
							else
								kv.put(k, item.get(k));
						}
						mData.add(kv);
					}
					
					// Sorts charge_sn_show values as strings in descending order, so "SN-0012"
					// comes before "SN-0009".
					Collections.sort(mData, new Comparator<HashMap<String, Object>>() {
						@Override
						public int compare(HashMap<String, Object> o1,
								HashMap<String, Object> o2) {
							return (o2.get("charge_sn_show").toString().compareTo((o1.get("charge_sn_show").toString())));
						}
					});
					mAdapter.notifyDataSetChanged();
			  }else{
				  Toast.makeText(this, "无销售数据！", Toast.LENGTH_SHORT).show();
			  }
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}  
		// A search replaced the main list: filter the new rows by it again.
		if (mListView.getParent() == null) {
			mSearchName.setText(mSearchName.getText());
			mSearchName.setSelection(mSearchName.length());
		}
	}
	
	/**
	 * Runs on every edit. A row matches if the lowercased query occurs in the lowercased
	 * charge_sn_show, in the pinyin of c_name, or in the lowercased c_name. An empty query matches
	 * every row, because indexOf("") is 0.
	 */
	private void initSearchListener() {
	    mSearchName.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the container also detaches the main list, so from then on only
				// filtered results show, even for an empty query.
				mListContainer.removeAllViews();
				// Declared final so the inflate listener can hand it to setUIElements.
				final ArrayList<HashMap<String,Object>> tempData = new ArrayList<HashMap<String,Object>>();
				
				try {
					for (HashMap<String,Object> kv: mData){
						String ori_c_name = kv.get("c_name").toString().toLowerCase();
						String c_name = AbladeApp.Ch2Pinyin(ori_c_name);
						String k = s.toString().toLowerCase();
						if (kv.get("charge_sn_show").toString().toLowerCase().indexOf(k)!=-1|| c_name.indexOf(k)!=-1 || ori_c_name.indexOf(k)!=-1){
							tempData.add(kv);
						}
					}
				} catch (Exception e) {
							e.printStackTrace();
				}
				
			    // A new stub is made for each edit. Inflating it replaces the stub with the
			    // list_view_container layout and fires the listener with the inflated view.
			    mViewStub = new ViewStub(QueryOrderActivity.this, R.layout.list_view_container); 
			    mViewStub.setOnInflateListener(new ViewStub.OnInflateListener(){
					@Override
					public void onInflate(ViewStub stub, View inflated) {
						QueryOrderActivity.this.setUIElements(inflated, tempData);
					}
			    });
				mListContainer.addView(mViewStub);
				mViewStub.inflate();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    });
	}
	  
	@Override
	public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
		 try {
			 // Reads charge_sn_show from the tapped row's map; any cast or lookup failure is
			 // printed and the tap is ignored.
			 String charge_sn_show = ((String)((HashMap<String,Object>)mListView.getItemAtPosition(position)).get("charge_sn_show")).toString();
			 onItemSelected(charge_sn_show);
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	 }  
	
	 
	private void onItemSelected( String  charge_sn_show){
		startOrderVerify(charge_sn_show);
	}
	
	
	/**
	 * Refills mHistoryData in place and binds a new FilterAdapter to it; a null view leaves the
	 * previous results as they were. Taps go through onItemSelected, the same as on the main list.
	 */
	private void setUIElements(View v,ArrayList<HashMap<String,Object>> tmpData) {
		if (v!=null){
			mHistoryData.clear();
			mHistoryData.addAll(tmpData);
			mHistoryListView = (ListView) findViewById(R.id.list_view);
			FilterAdapter adapter = new FilterAdapter(this, mHistoryData, R.layout.simple_list_item_order_query, mShowKeys, mShowIds);
			mHistoryListView.setAdapter(adapter);
			mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				   @Override
				   public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
						 try {
							 String charge_sn_show = ((HashMap<String,Object>)mHistoryListView.getItemAtPosition(position)).get("charge_sn_show").toString();
							 QueryOrderActivity.this.onItemSelected(charge_sn_show);
						 } catch (Exception e) {
							 e.printStackTrace();
						 }
					}
			   });
			
			registerForContextMenu(mHistoryListView);
		}
	}

	/**
	 * Searches the raw reply in order for the first order with this charge_sn_show. If none
	 * matches, the intent carries no "data" extra. "source" is set to this class name in every
	 * case.
	 */
	private void startOrderVerify(String charge_sn_show) {
		String data = null;
		
		for (Object obj: mOrders){
			if (charge_sn_show.equals(((JSONObject) obj).get("charge_sn_show"))){
				data = obj.toString();
				break;
			}
		}
		
		Intent intent = new Intent(this, OrderVerifyTabActivity.class);
		if (data != null){
			intent.putExtra("data", data);
		}
		
		intent.putExtra("source", "QueryOrderActivity");
		startActivity(intent);
		
	}

	/**
	 * Because it is static, it uses no outer fields. It inflates rows itself and sets every text
	 * and the status image from the row map, through a ViewHolder cached in the view's tag.
	 */
	private static class FilterAdapter extends SimpleAdapter{

		private LayoutInflater mInflater;
		private Context mCtxt;
		public FilterAdapter(Context context,List<? extends Map<String, ?>> data,int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			mInflater = LayoutInflater.from(context);
			mCtxt = context;
		}

		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // A ViewHolder keeps references to children views to avoid unneccessary calls
	        // to findViewById() on each row.
	        ViewHolder holder;

	        // When convertView is not null, we can reuse it directly, there is no need
	        // to re-inflate it. We only inflate a new View when the convertView supplied
	        // by ListView is null.
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.simple_list_item_order_query, null);
	            // Creates a ViewHolder and store references to the children views
	            // we want to bind data to.
	            holder = new ViewHolder();
	            holder.sn = (TextView) convertView.findViewById(R.id.item_sn);
	            holder.name = (TextView) convertView.findViewById(R.id.item_name);
	            holder.time = (TextView) convertView.findViewById(R.id.item_time);
	            holder.state = (ImageView)convertView.findViewById(R.id.item_img_state);
	            holder.arrow = (ImageView)convertView.findViewById(R.id.image_arrow);
	            convertView.setTag(holder);
	        } else {
	            // Get the ViewHolder back to get fast access to the TextViews.
	            holder = (ViewHolder) convertView.getTag();
	        }
	
	        // Bind the data efficiently with the holder.
	        HashMap<String,Object> kv = (HashMap<String, Object>) getItem(position);
	        // Calling toString on each value requires every row to hold charge_sn_show, c_name and
	        // created_at.
	        holder.sn.setText(kv.get("charge_sn_show").toString());
	        holder.name.setText(kv.get("c_name").toString());
	        holder.time.setText(kv.get("created_at").toString());
	        
	        int img_id = getOrderStatusImg(kv);
			holder.state.setBackgroundDrawable(mCtxt.getResources().getDrawable(img_id));
	        holder.arrow = (ImageView)convertView.findViewById(R.id.image_arrow);
	        
	        return convertView;
		}
		
	    static class ViewHolder {
	        TextView sn;
	        TextView name;
	        TextView time;
	        ImageView state;
	        ImageView arrow;
	    }

	}
	
	/**
	 * Lets SimpleAdapter bind the texts and only adds the status image on top of the view it
	 * returns.
	 */
	class QueryOrderAdapter extends SimpleAdapter{
		
		public QueryOrderAdapter(Context context,List<? extends Map<String, ?>> data,int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			mCtxt = context;
		}
		
		Context mCtxt;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HashMap<String,Object> kv = (HashMap<String, Object>) getItem(position);
			int img_id = getOrderStatusImg(kv);
			
			// super.getView reuses convertView when one is given, so the state image is set on
			// every call to replace a recycled row's old image.
			View view = super.getView(position, convertView, parent);
			ImageView st = (ImageView)view.findViewById(R.id.item_img_state);
			st.setBackgroundDrawable(mCtxt.getResources().getDrawable(img_id));
			
			return view;
		}
		
	}

	/**
	 * Picks the row icon from three status fields, checked in order. With verify_status "2" and
	 * stock_status 0, the result is order_status0. With verify_status "2", stock_status 1 and
	 * charge_status "2", it is order_status2. Any other verify_status gives order_need_verify.
	 */
	private static int getOrderStatusImg(HashMap<String, Object> kv) {
		int img_id ;
        if (kv.get("verify_status").toString().equals("2")){//校验过
        	// The cast requires stock_status to have been parsed as an Integer.
        	if (  ((Integer)kv.get("stock_status")).intValue()>=1 ){
        		if (kv.get("charge_status").toString().equals("2"))
        			img_id = R.drawable.order_status2;
        		else
        			img_id = R.drawable.order_status1;
        	}else{
        		img_id = R.drawable.order_status0;
        	}
        }else{
        	img_id = R.drawable.order_need_verify;
        }
		return img_id;
	}
	
	/**
	 * Needs mInflater and mSpinner from initSpinner. Shows the range options in a dropdown as wide
	 * as the spinner, with the arrow flipped up while it is open.
	 */
	public void onSpinnerClick(View v){
		mSpinner.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.title_tag_up), null);
		
        View view = mInflater.inflate(R.layout.popup_opt_layout, null);
        
		popupWindow = new PopupWindow(view, mSpinner.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        
       final ListView list = (ListView) view.findViewById(R.id.list);
       
       ArrayAdapter adapter = new ArrayAdapter(this, R.layout.simple_list_item_1, R.id.text1, mOpts);
       list.setAdapter(adapter);

        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popmenu_bg)); 
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				 String data = list.getItemAtPosition(arg2).toString();
				 // The tapped position is used directly as the range index, matching the order of
				 // mOpts.
				 mSpinnerSelected = arg2;
				 mSpinner.setText("销售： "+data);
				 getOrders(mSpinnerSelected);
				 dismissPopupWindow();
			}
		});
        
        // Restores the down arrow however the popup closes, including by a touch outside it.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            	QueryOrderActivity.this.toggleSpinnerNormal();
            }
        });
        popupWindow.showAsDropDown(mSpinner, 0, 0);
	}

	public void initSpinner(){
		mInflater = this.getLayoutInflater();
		mSpinner = (Button) findViewById(R.id.spinner);
		mSpinner.setText("销售： "+mOpts[mSpinnerSelected]);
	}
	
	private void toggleSpinnerNormal() {
		mSpinner.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.title_tag_down), null);
	}
	/**
	 * Dismisses only a popup that exists and is showing; the arrow is reset in both cases.
	 */
	private void dismissPopupWindow() {
		 if (popupWindow!=null && popupWindow.isShowing()){
			 popupWindow.dismiss();
		 }
		 toggleSpinnerNormal();
	}
	
	private void initRefreshBtn() {
		mProgressBar =  (ProgressBar)findViewById(R.id.refresh_progress);
		mRefreshBtn = ( ImageView) findViewById(R.id.refresh_btn);
	}
	
	/**
	 * Hides the refresh button while a request runs. hideWaiting reverses this on a result, error,
	 * fault or back press.
	 */
	private void waiting(){
		mProgressBar.setVisibility(View.VISIBLE);
		mRefreshBtn.setVisibility(View.GONE);
	}

	private void hideWaiting(){
		mProgressBar.setVisibility(View.GONE);
		mRefreshBtn.setVisibility(View.VISIBLE);
	}
		
	
	/**
	 * Without an app id, no request is sent and the progress bar is not shown. Otherwise the
	 * spinner index maps to a time_ago code: index 0 sends 1, index 1 (the default) sends 4, index
	 * 2 sends 3, and any other index sends 0. The code is put into the object getAppid returned
	 * before the GET to /order.json.
	 */
	private void getOrders(int selected){
		JSONObject para = AbladeApp.getInstance().getAppid();
		if (para==null){
			new AlertDialog.Builder(this).setTitle("网络错误").setNegativeButton("取消", null).setMessage("请重新登录").show();
		}else{
			int timeAgo = 0;
			 switch(selected){
			 case 0:
				 timeAgo = 1;
				 break;
			 case 1:
				 timeAgo = 4;
				 break;
			 case 2:
				 timeAgo = 3;
				 break;
			 }
			 
			waiting();
			
			para.put("time_ago", timeAgo);
			BCHttpService svc = new BCHttpService("/order.json", BCHttpService.HttpRequestType.GET);
			// Replies arrive at resultHandler, errorHandler or faultHandler.
			svc.setCallback(this);
			svc.send(para);
		}
	}

	@Override
	public void onBackPressed(){
		hideWaiting();
		super.onBackPressed();
		
	}
	

	public void onBackClick(View v) {
		hideWaiting();
		onBackPressed();
	}

	@Override
	public void resultHandler(JSON result) {
		updateDataSrc(result);
	}

	/**
	 * Errors and faults both stop the progress bar and show the same network message, leaving the
	 * current list as it was.
	 */
	@Override
	public void errorHandler(String errorMsg) {
		hideWaiting();
		new AlterDialogException(this, "操作失败，请检查网络并重试");
	}

	@Override
	public void faultHandler(String faultMsg) {
		hideWaiting();
		new AlterDialogException(this, "操作失败，请检查网络并重试");
	}


	/**
	 * Re-sends the request for the range currently selected.
	 */
	public void onRefresh(View v) {
		getOrders(mSpinnerSelected);
	}
	
	/**
	 * Used by onCreate and updateDataSrc; onCreate assigns it before the first request is sent.
	 */
	SimpleAdapter mAdapter = null; 

}
