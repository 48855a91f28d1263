/*
 * Edits one order line passed in as JSON extras: it shows the product fields, lets the user change
 * quantity through a number picker and price through a text field, then posts either an update or
 * a delete of that line. onCreate parses the "line" extra into mLine before initData and
 * initBuyNumInput read it, so those two must run afterwards. The save and delete buttons both send
 * through BCHttpService with this activity as callback and show a progress dialog. resultHandler
 * returns the edited line with RESULT_OK, while errors, faults and back all finish with
 * RESULT_CANCELED.
 */
package com.oblanor.sword.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.Constants;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.BCEditText;
import com.oblanor.sword.comp.NumberPicker;
import com.oblanor.sword.comp.NumberPickerInterface;

public class OrderModifyActivity extends Activity implements BCHttpResultInterface  {

	/**
	 * Line being edited, parsed from the "line" extra; resultHandler writes the new price and num
	 * into it before handing it back to the caller.
	 */
	private JSONObject mLine;
	private BCEditText mPriceEdit;
	/**
	 * Values loaded from the line; the save button compares the current values against them to
	 * decide whether anything changed.
	 */
	private float mOriginPrice;
	private int mOriginNum;
	/**
	 * Kept as a float because the picker reports floats; the delete path sets it to 0 so the
	 * returned line carries num 0.
	 */
	private float mBuyNum;
	private NumberPicker mBuyNumberPicker;
	/**
	 * Order id from the "post_id" extra, sent as "id" in both the update and the delete request.
	 */
	private String mPostId;
	JSONObject mPostObj; 
	float mCurrentPrice;

	private static String TAG = "OrderModifyActivity";
	
	protected ProgressDialog mDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_modify);
		Intent intent = getIntent();
		mPostId = intent.getStringExtra("post_id");
		String line =  intent.getStringExtra("line");
		try {		
			mLine = JSON.parseObject(line);
		} catch (JSONException e) {		
			e.printStackTrace();
		}
		initData();
		initBuyNumInput();
	}


	/**
	 * Binds the product text views, seeds the original quantity and price from mLine, and wires
	 * the save and delete buttons. A missing display key leaves its view as the layout defines it.
	 */
	private void initData() {
		TextView name = (TextView) findViewById(R.id.order_mod_name);
		TextView code = (TextView) findViewById(R.id.order_mod_code);
		TextView brand = (TextView) findViewById(R.id.order_mod_brand);
		TextView spec = (TextView) findViewById(R.id.order_mod_spec);
		TextView color = (TextView) findViewById(R.id.order_mod_color);
		mBuyNumberPicker = (NumberPicker) findViewById(R.id.order_mod_num);
		mPriceEdit = (BCEditText)findViewById(R.id.order_mod_price);
		try {
			if (mLine.containsKey("name"))
				name.setText(mLine.getString("name"));
			if (mLine.containsKey("code"))
				code.setText(mLine.getString("code"));
			if (mLine.containsKey("brand"))
				brand.setText(mLine.getString("brand"));
			if (mLine.containsKey("spec"))
				spec.setText(mLine.getString("spec"));
			if (mLine.containsKey("color"))
				color.setText(mLine.getString("color"));
			if (mLine.containsKey("num"))
				mOriginNum = mLine.getIntValue("num");
				mBuyNum = mOriginNum;
			if (mLine.containsKey("price"))
				mOriginPrice = mLine.getFloatValue("price");
				mCurrentPrice = mOriginPrice;
				mPriceEdit.setText(mOriginPrice+"");
	
		} catch (JSONException e) {		
			e.printStackTrace();
		}
		Button modbtn = (Button)findViewById(R.id.order_mod_btn);
		modbtn.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				try {
					// The price field is read on each click; text that is not a float ends the
					// click silently and leaves the screen open.
					mCurrentPrice = Float.parseFloat(mPriceEdit.getText().toString());				
				} catch (NumberFormatException ex) {
					return;
				}
				// Nothing changed, so the screen leaves as on back, returning RESULT_CANCELED
				// without sending a request.
				if (mBuyNum == mOriginNum && mOriginPrice == mCurrentPrice) {
					Log.d(TAG, "no modify");
					onBackPressed();
				}
				else {
					mPostObj = new JSONObject();
					JSONObject line_obj = new JSONObject();
					try {
						mPostObj.put("id", mPostId);
						// The app id is taken from the current user's "cur_app" entry.
						mPostObj.put("appid", AbladeApp.getInstance().getmUser().getString("cur_app"));
						mPostObj.put("line_id", mLine.getString("_id"));
						Log.d(TAG, "post_obj: "+ mPostObj.toString());
						line_obj.put("num", mBuyNum);
						line_obj.put("price", mCurrentPrice);
						// Cost defaults to the line's ori_price and is replaced by purchase_price
						// when the product cache holds an entry under the line's _id.
						float cost_price = mLine.getFloatValue("ori_price");
						JSONObject p = AbladeApp.getInstance().mCacheManager.getJsonObj("products", mLine.getString("_id"));
						if (p != null) {
							cost_price = p.getFloatValue("purchase_price");
						}
						// Profit is the per-unit margin times quantity, e.g. price 12, cost 9 and
						// quantity 3 give (12 - 9) × 3 = 9.0, sent as the string "9.0".
						float profit = (mCurrentPrice - cost_price) * mBuyNum; 
						line_obj.put("profit", ""+profit);
						mPostObj.put("line", line_obj);
						BCHttpService svc = new BCHttpService("/order/update_line.json", BCHttpService.HttpRequestType.POST);
						svc.setCallback(OrderModifyActivity.this);
						svc.send(mPostObj);
						// The progress dialog stays up until resultHandler, errorHandler or
						// faultHandler hides it.
						waiting();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (mBuyNum == mOriginNum && mOriginPrice == mCurrentPrice) {
						Log.d(TAG, "no modify");
					}
				}
			}	
		});
		Button btnDel = (Button)findViewById(R.id.right_btn);
		btnDel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(OrderModifyActivity.this) 
		        .setTitle(null) 
		        .setMessage("删除当前产品") 
		        .setPositiveButton("确定", new DialogInterface.OnClickListener() { 
		            @Override 
		            public void onClick(DialogInterface dialog, int which) {
		            	// Zero quantity marks the line as removed in the data resultHandler
		            	// returns; mCurrentPrice keeps its last value.
		            	mBuyNum = 0;
		            	mPostObj = new JSONObject();
		            	try {
							mPostObj.put("id", mPostId);
							mPostObj.put("appid", AbladeApp.getInstance().getmUser().getString("cur_app"));
							mPostObj.put("line_id", mLine.getString("_id"));				
		            	} catch (JSONException e) {
							e.printStackTrace();
						}
		            	BCHttpService svc = new BCHttpService("/order/delete_line.json", BCHttpService.HttpRequestType.POST);
		            	svc.setCallback(OrderModifyActivity.this);
		            	svc.send(mPostObj);
		            	waiting();
		            	} 
		        }) 
		        .setNegativeButton("取消", new DialogInterface.OnClickListener() { 
		            @Override 
		            public void onClick(DialogInterface dialog, int which) { 
		            } 
		        }).show(); 
				
			}
		});
		
	}

	private void initBuyNumInput() {

		// Picker range is 1 to 100000, starting at the original quantity; each change is copied
		// into mBuyNum, which the save button compares and sends.
		mBuyNumberPicker.init(1, 100000, mOriginNum, new NumberPickerInterface() {
			
			@Override
			public void onValueChange(float oldVal, float newVal) {
				mBuyNum = newVal;
			}
		}, null);
		
	}
	
	protected final void waiting() {
		Log.d(TAG, "showWaiting");
		mDialog = ProgressDialog.show(this, "", Constants.loading, true);
	}
	
	/**
	 * Does nothing when no dialog is held, and clears mDialog so a second call is a no-op; any
	 * exception from dismiss is only logged.
	 */
	private final void hideWaiting(){
		try {
			Log.d(TAG, "dismiss waiting");
			if (null != mDialog) {
				mDialog.dismiss();
				mDialog = null;				
			}
			
		} catch (Throwable e) {
			Log.e(TAG, "[showWaiting]" + e.getMessage());
		}
	}
	
	@Override
	public void onBackPressed() {
		hideWaiting();
		Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
    	finish();
	}

	
    /**
     * Public with a View parameter, the signature Android needs for an onClick handler named in a
     * layout.
     */
    public void onBackClick(View v) {
    	onBackPressed();
    }

	@Override
	public void resultHandler(JSON result) {
		Log.d(TAG, result.toJSONString());
		hideWaiting();
		Intent it = new Intent();
		mLine.put("price", mCurrentPrice);
		// mBuyNum is 0 after a delete, so the caller removes the line
		mLine.put("num", mBuyNum);
		it.putExtra("data", mLine.toJSONString());
		setResult(RESULT_OK, it);
		finish();
		
	}


	@Override
	public void errorHandler(String errorMsg) {
		hideWaiting();
		Intent it = new Intent();
        setResult(RESULT_CANCELED, it);
    	finish();
	}


	@Override
	public void faultHandler(String faultMsg) {
		hideWaiting();
		Intent it = new Intent();
        setResult(RESULT_CANCELED, it);
    	finish();
	}
}
