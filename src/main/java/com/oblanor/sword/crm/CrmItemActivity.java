/*
 * Form screen that creates a customer. On click, it builds a JSON object from four text fields
 * plus the current user's cid. It nests that object under "Crm::Company" in the app id body, POSTs
 * it to /crm/company.json and shows a progress dialog. On success, the returned object is added to
 * the shared "customers" cache, which CrmMainActivity reloads in onResume, and the screen closes.
 * On error or fault, the message is shown in a dialog and the form stays open.
 */
package com.oblanor.sword.crm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.Constants;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.AlterDialogException;
import com.oblanor.sword.comp.BCEditText;

public class CrmItemActivity extends Activity implements BCHttpResultInterface {

	private Button mCreate;
	private BCEditText c_name, mob, addr,contacter;
	private JSONObject mCustomer;
	private final String TAG = "CrmItemActivity";
	private ProgressDialog mDialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_item);
       
        initBtn();
    }

	private void initBtn() {
		mCreate = (Button) findViewById(R.id.btn_create);
		c_name = (BCEditText) findViewById(R.id.c_name);
		mob = (BCEditText) findViewById(R.id.mob);	
		addr = (BCEditText) findViewById(R.id.addr);
		contacter = (BCEditText) findViewById(R.id.contacter);
		mCreate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// A fresh object per click, so each submit carries the current field text.
				mCustomer = new JSONObject();
				mCustomer.put("c_name", c_name.getText().toString());
				mCustomer.put("mob", mob.getText().toString());	
				mCustomer.put("addr", addr.getText().toString());
				mCustomer.put("contacter", contacter.getText().toString());
				mCustomer.put("cid", AbladeApp.getInstance().getmUser().getString("cid"));
				JSONObject body = AbladeApp.getInstance().getAppid();
				
				BCHttpService svc = new BCHttpService("/crm/company.json", BCHttpService.HttpRequestType.POST);
				// The customer goes under this key inside the body returned by getAppid, next to
				// that body's existing fields.
				body.put("Crm::Company", mCustomer);
				svc.setCallback(CrmItemActivity.this);
				svc.send(body);	
				// The dialog opens after send; whichever callback fires closes it.
				waiting();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void resultHandler(JSON result) {
		
		hideWaiting();		
		Log.d(TAG, result.toJSONString());
		// Expects an object response; the cached entry is what CrmMainActivity shows after this
		// screen finishes.
		AbladeApp.getInstance().mCacheManager.addObj("customers", (JSONObject)result);
		this.finish();
	}

	@Override
	public void errorHandler(String errorMsg) {
		hideWaiting();
		new AlterDialogException(this, "操作失败" + errorMsg);
	}
	
	@Override
	public void faultHandler(String faultMsg) {
		hideWaiting();
		new AlterDialogException(this, "操作失败 " + faultMsg);
	}
	
	public void onBackClick(View v) {
		onBackPressed();
	}
	
	private void waiting() {
		Log.d(TAG, "showWaiting");
		mDialog = ProgressDialog.show(this, "", Constants.loading, true);
		mDialog.setIndeterminate(true);
		mDialog.setInverseBackgroundForced(true);
	}
	
	/**
	 * Clearing mDialog makes a repeated call a no-op, and the Throwable catch keeps a failing
	 * dismiss from escaping the callback.
	 */
	private void hideWaiting() {
		try {
			Log.d(TAG, "dismiss waiting");
			if(mDialog != null) {				
				mDialog.dismiss();
				mDialog = null;
			}			
		}
		catch(Throwable e) {	//catch(Throwable e) is OK! Attention
			Log.e(TAG, "[showWaiting]" + e.getMessage());
		}
	}
}
