/*
 * Shows the visit-back record of an order received as a JSON string in the "data" extra: customer
 * name, mobile, visiting user, rating text, description and visit time. The fields are filled once
 * in onCreate from orderRelateDetail. onCall opens the dialer with the order's mobile number. When
 * a request result arrives, resultHandler shows a toast, takes the first element of ref_object as
 * the new record if there is one, and onAddOk returns it; errors dismiss the dialog and show an
 * alert.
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
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.Constants;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.AlterDialogException;

import java.util.HashMap;
import java.util.Map;

/**
 *
 *	view visit back detail 
 */
public class OrderDetailViewVisitBack extends Activity implements BCHttpResultInterface {
	private static String TAG = "OrderDetailViewVisitBack";
	private LayoutInflater mInflater;
	private TextView tv_cname;
	private TextView tv_mob;
	private TextView tv_userid;
	private TextView rate;
	private TextView tv_ratedesc;
	private TextView tv_lastupdate;
	/*
	 * 订单数据: mob c_name v_userid v_rate v_desc v_time
	 * */
	private JSONObject orderRelateDetail;

	/**
	 * Maps the five localised rating labels, from worst to excellent, to the scores 1.0 to 5.0; it
	 * is filled by initRateStringArrays.
	 */
	private Map<String, Float> SRING_RATE_MAP = new HashMap<String, Float>();

	protected ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail_view_visitback);
		Log.d(TAG, "onCreate");

		String paras = this.getIntent().getStringExtra("data");
		orderRelateDetail = JSONObject.parseObject(paras);

		initRateStringArrays();
		initCtrls();
	}

	private void initRateStringArrays() {
		Context cxt = this.getApplicationContext();
		this.SRING_RATE_MAP.put(cxt.getString(R.string.worst), 1.0f);
		this.SRING_RATE_MAP.put(cxt.getString(R.string.bad), 2.0f);
		this.SRING_RATE_MAP.put(cxt.getString(R.string.soso), 3.0f);
		this.SRING_RATE_MAP.put(cxt.getString(R.string.good), 4.0f);
		this.SRING_RATE_MAP.put(cxt.getString(R.string.excellent), 5.0f);
	}

	/**
	 * 界面基础绑定
	 */
	private void initCtrls() {

		mInflater = this.getLayoutInflater();

		/* mob c_name lastupdate v_rate */
		tv_cname = (TextView) findViewById(R.id.c_name);
		tv_mob = (TextView) findViewById(R.id.mob);
		tv_userid = (TextView) findViewById(R.id.userid);

		rate = (TextView) findViewById(R.id.rate_desc);

		tv_ratedesc = (TextView) findViewById(R.id.view_visitbk_record);
		tv_lastupdate = (TextView) findViewById(R.id.last_update);

		tv_mob.setText(orderRelateDetail.getString("mob"));
		tv_cname.setText(orderRelateDetail.getString("c_name"));

		tv_userid.setText(AbladeApp.getInstance().getUserNameById(
				orderRelateDetail.getString("v_userid")));

		String lastRateStr = orderRelateDetail.getString("v_rate");
		// The rating text is set only when v_rate exists, and the time only when v_time is
		// non-empty; otherwise the layout's text stays.
		if (lastRateStr != null) {
			rate.setText(lastRateStr);
		}
		tv_ratedesc.setText(orderRelateDetail.getString("v_desc"));

		String lastupdateTime = orderRelateDetail.getString("v_time");
		if (lastupdateTime != null && !lastupdateTime.equals("")) {
			tv_lastupdate.setText(AbladeApp.getInstance().getTime(
					lastupdateTime));
		}
	}

	public void onCall(View v) {
		// For example, mob "123" gives "tel:123". ACTION_DIAL opens the dialer with the number
		// filled in, without placing the call.
		Uri uri = Uri.parse("tel:" + orderRelateDetail.getString("mob"));
		Intent it = new Intent(Intent.ACTION_DIAL, uri);
		startActivity(it);
	}

	/*
	 * UI waiting and hide
	 */
	protected final void waiting() {
		Log.d(TAG, "showWaiting");
		// Each call creates a new dialog and overwrites mDialog.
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onBackPressed() {
		// A back press while the dialog is showing only dismisses it; the next press leaves the
		// screen.
		if (mDialog != null) {
			this.hideWaiting();
		} else {
			super.onBackPressed();
		}
	}

	public void onBackClick(View v) {
		this.onBackPressed();
	}

	/**
	 * Returns the current record as a JSON string under "data" with RESULT_OK, then finishes.
	 */
	private void onAddOk() {
		Intent i = new Intent();
		i.putExtra("data", orderRelateDetail.toJSONString());
		this.setResult(RESULT_OK, i);
		this.finish();
	}

	@Override
	public void resultHandler(JSON result) {
		hideWaiting();
		Toast toast = Toast.makeText(this.getApplicationContext(), "操作成功",
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		Log.d(TAG, result.toJSONString());
		// 新增
		JSONArray jArray = ((JSONObject)result).getJSONArray("ref_object");
		// If ref_object is empty, the previous record is returned unchanged.
		if(!jArray.isEmpty())
		{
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
		// A fault shows a fixed message asking the user to check the network and retry, while an
		// error shows the server's message.
		new AlterDialogException(this, "操作失败，请检查网络并重试");
	}

}
