/*
 * Shows a list bound to mData through CommonSimpleAdapter and requests the charges in onCreate;
 * the reply rebuilds mData from the returned array and refreshes the adapter. Both failure
 * callbacks show the message in a dialog and leave the list as it was.
 */
package com.oblanor.sword.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.Constants;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.AlterDialogException;
import com.oblanor.sword.comp.CommonSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Charge query (delivery functions, shop dashboard): lists the charges taken on orders, with the
 * order's number, the customer, the amount and the time.
 */
public class QueryChargeActivity extends Activity implements BCHttpResultInterface {

	/**
	 * The adapter holds this same list object, so it must be changed in place, never replaced.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_list);
		((TextView) findViewById(R.id.title)).setText("收款查询");
		// The three row keys feed three views in order: the charge number, the name with the
		// amount, and the formatted time.
		mAdapter = new CommonSimpleAdapter(this, mData, R.layout.simple_list_item_order_query,
				new String[] { "charge_sn_show", "c_name", "created_at" },
				new int[] { R.id.item_sn, R.id.item_name, R.id.item_time });
		((ListView) findViewById(R.id.list)).setAdapter(mAdapter);

		BCHttpService svc = new BCHttpService(Constants.CHARGE, BCHttpService.HttpRequestType.GET);
		svc.setCallback(this);
		// The app id is the request's only argument; the reply arrives through this activity's
		// handler methods.
		svc.send(AbladeApp.getInstance().getAppid());
	}

	@Override
	public void resultHandler(JSON result) {
		// The reply must be a JSON array of charge objects.
		JSONArray charges = (JSONArray) result;
		// Cleared first, so a repeated reply replaces the rows instead of adding to them.
		mData.clear();
		for (int i = 0; i < charges.size(); i++) {
			JSONObject charge = charges.getJSONObject(i);
			HashMap<String, Object> kv = new HashMap<String, Object>();
			kv.put("charge_sn_show", charge.getString("charge_sn_show"));
			// Name and amount share one view: a charge of 12.5 shows the name, two spaces, then ￥
			// and getDigital's form of 12.5.
			kv.put("c_name", charge.getString("c_name") + "  ￥" + AbladeApp.getInstance().getDigital(charge.getString("amount")));
			kv.put("created_at", AbladeApp.getInstance().getTime(charge.getString("created_at")));
			mData.add(kv);
		}
		// Without this call the list would keep drawing the old rows.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void errorHandler(String msg) {
		new AlterDialogException(this, msg);
	}

	@Override
	public void faultHandler(String msg) {
		new AlterDialogException(this, msg);
	}

	public void onBackClick(View v) {
		onBackPressed();
	}
}
