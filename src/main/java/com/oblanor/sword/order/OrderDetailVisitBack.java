/*
 * Shows a follow-up visit form for one order, whose JSON arrives in the "data" extra, and posts
 * the visit back to the server. The order's customer name and mobile are displayed, the rating bar
 * picks a 1–5 label, and the commit button sends time, label, current user id and notes to the
 * order update endpoint. The BCHttpService callbacks close the shared progress dialog mDialog. On
 * success the order JSON is replaced by the server's copy and returned to the caller with
 * RESULT_OK.
 */
package com.oblanor.sword.order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.Constants;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.AlterDialogException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OrderDetailVisitBack extends Activity implements
		BCHttpResultInterface {

	private static String TAG = "OrderDetailVisitBack";
	
	private JSONObject orderRelateDetail;
	private TextView tv_cname;
	private TextView tv_mob;
	private LayoutInflater mInflater;
	private RatingBar ratingBar;
	private TextView rate;
	private EditText et_ratedesc;

	/**
	 * Keys are whole-star floats, and the rating listener looks labels up by the exact rating, so
	 * a rating with no whole-star key finds no label.
	 */
	private Map<Float, String> RATE_STRING_MAP = new HashMap<Float, String>();
	/**
	 * Reverse of RATE_STRING_MAP: label text back to its star value.
	 */
	private Map<String, Float> SRING_RATE_MAP = new HashMap<String, Float>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail_visitback);

		Log.d(TAG, "onCreate");
		
		// The parsed order is read later for "mob" and "c_name" in initCtrls, and for "_id" when
		// building the update URL.
		String paras = getIntent().getStringExtra("data");
		orderRelateDetail = JSONObject.parseObject(paras);
		
		initRateStringArrays();
		initCtrls();
	}

	private void initRateStringArrays() {
		Context cxt = getApplicationContext();
		RATE_STRING_MAP.put(1F, cxt.getString(R.string.worst));
		RATE_STRING_MAP.put(2F, cxt.getString(R.string.bad));
		RATE_STRING_MAP.put(3F, cxt.getString(R.string.soso));
		RATE_STRING_MAP.put(4F, cxt.getString(R.string.good));
		RATE_STRING_MAP.put(5F, cxt.getString(R.string.excellent));
		SRING_RATE_MAP.put(cxt.getString(R.string.worst), 1F);
		SRING_RATE_MAP.put(cxt.getString(R.string.bad), 2F);
		SRING_RATE_MAP.put(cxt.getString(R.string.soso), 3F);
		SRING_RATE_MAP.put(cxt.getString(R.string.good), 4F);
		SRING_RATE_MAP.put(cxt.getString(R.string.excellent), 5F);
	}

	private void initCtrls() {
		mInflater = getLayoutInflater();
		
		tv_cname = (TextView) findViewById(R.id.c_name);
		tv_mob = (TextView) findViewById(R.id.mob);
		ratingBar = (RatingBar) findViewById(R.id.ratingbar_default);
		rate = (TextView) findViewById(R.id.rate_desc);
		et_ratedesc = (EditText)findViewById(R.id.visitbk_record);
		
		tv_mob.setText(orderRelateDetail.getString("mob"));
		tv_cname.setText(orderRelateDetail.getString("c_name"));
		et_ratedesc.setText("");

		Button commit = (Button) findViewById(R.id.btn_commit);
		commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doCommit();	
			}
		});

		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Example: moving the bar to 4 looks up 4F and shows the string for R.string.good.
				rate.setText(RATE_STRING_MAP.get(rating));
			}
		});
	}

	/**
	 * ACTION_DIAL only opens the dialer with the customer's number filled in; the user still
	 * places the call.
	 */
	public void onCall(View v) {
		Uri uri = Uri.parse("tel:" + orderRelateDetail.getString("mob") );  
		Intent it = new Intent(Intent.ACTION_DIAL, uri); 
		startActivity(it);
	}

	protected final void waiting() {
		Log.d(TAG, "showWaiting");
		mDialog = ProgressDialog.show(this, "", Constants.loading, true);
	}

	/**
	 * Nulls mDialog after dismissing, so onBackPressed and onDestroy treat the request as
	 * finished. A failing dismiss is only logged.
	 */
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

	@Override
	protected void onDestroy() {
		// Closes any open progress dialog before the activity is destroyed.
		hideWaiting();
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	protected ProgressDialog mDialog;

	@Override
	public void onBackPressed() {
		// While a request is pending, the first back press only closes the dialog and leaves the
		// screen open; the request itself is not cancelled.
		if (mDialog != null) {
			hideWaiting();
		} else {
			super.onBackPressed();
		}
	}

	public void onBackClick(View v) {
		onBackPressed();
	}

	/**
	 * Hands the current order JSON, either the updated one or the original, back to the caller.
	 */
	private void onAddOk() {
		Intent i = new Intent();
		i.putExtra("data", orderRelateDetail.toJSONString());
		setResult(RESULT_OK, i);
		finish();
	}
	
	@Override
	public void resultHandler(JSON result) {
		hideWaiting();
		Toast toast = Toast.makeText(getApplicationContext(), "操作成功",
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		Log.d(TAG, result.toJSONString());
		// Assumes the result is an object holding a "ref_object" array. Its first element becomes
		// the new order; an empty array keeps the order that was passed in.
		JSONArray jArray = ( (JSONObject)result ).getJSONArray("ref_object");
		
		if( !jArray.isEmpty() ) {
			orderRelateDetail = jArray.getJSONObject(0);
		}
		onAddOk();
	}

	@Override
	public void errorHandler(String errorMsg) {
		hideWaiting();
		new AlterDialogException(this, errorMsg);
	}

	@Override
	public void faultHandler(String faultMsg) {
		hideWaiting();
		// Faults get a fixed network message instead of the server text that errorHandler shows.
		new AlterDialogException(this, "操作失败，请检查网络并重试");
	}

	private void doCommit() {
		try {
			// The request body starts from the app's appid object; the visit fields go under
			// "Shop::Order".
			JSONObject body = AbladeApp.getInstance().getAppid();

			JSONObject content = new JSONObject();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
			String visittime = formatter.format(curDate);
			content.put("v_time", visittime);
			// Sends the label text currently shown, not the numeric rating.
			content.put("v_rate", rate.getText());
			content.put("v_userid", AbladeApp.getInstance().getmUser().getString("userid"));
			content.put("v_desc", et_ratedesc.getText());
			
			// Example: an order with "_id" "abc" posts to "/shop/order/update/abc.json".
			BCHttpService svc = new BCHttpService("/shop/order/update/"+ orderRelateDetail.getString("_id") +".json",
							BCHttpService.HttpRequestType.POST);
			
			body.put("Shop::Order", content);
			Log.d(TAG, body.toJSONString());
			svc.setCallback(OrderDetailVisitBack.this);
			svc.send(body);

			waiting();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
