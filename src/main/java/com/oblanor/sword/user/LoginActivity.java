/*
 * Login screen that fills in credentials, posts them to the auth endpoint and, on success, stores
 * the user and opens the home tabs. onCreate binds the widgets before loadInfo fills them, either
 * from the "mob" and "name" extras sent after registration or from the "userinfo" preferences. A
 * login tap runs doLogin, which shows a progress dialog that every callback path must hide.
 * procAuthSucc then checks the app id, stores the user, saves the preferences and calls gotoHome.
 */
package com.oblanor.sword.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.base.BCHttpService.HttpRequestType;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.Constants;
import com.oblanor.sword.GuideActivity;
import com.oblanor.sword.HomeTabActivity;
import com.oblanor.sword.R;

public class LoginActivity extends Activity  {

	private static String TAG="LoginActivity";
	private EditText mUserid,mPassword;
	private ProgressDialog mDialog;
	/**
	 * Preferences file shared by loadInfo and saveLoginInfo, holding the keys UserName, PassWord
	 * and Remember.
	 */
	private final String PREFERENCES_NAME = "userinfo";
	private CheckBox cb_save;
	boolean mIsPwdRemember = false;
	/**
	 * Set only when the screen was opened with a "mob" extra; gotoHome then forwards the
	 * registration details to the home screen.
	 */
	private boolean isFirstLogin = false;
	private String mUserName = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Log.d(TAG,	" onCreate ");
		initCtrl();
		loadInfo();
	}

	private void initCtrl() {
		TextView tv_title = (TextView)findViewById(R.id.name_info);
		if (AbladeApp.isShopVersion()) {
			tv_title.setText(getApplicationContext().getResources().getString(R.string.verinfo_shop_s));			
		}
		
		mUserid = (EditText)findViewById(R.id.user_et);
 		mPassword = (EditText)findViewById(R.id.pw_et);
		cb_save = (CheckBox)findViewById(R.id.cb_save);
		
		Button login =  (Button)findViewById(R.id.login_btn);
		login.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the user id must be non-empty; an empty password is still sent.
				if (mUserid.getText().toString().length() > 0) {
					doLogin();
				}
			}
		});

		Button register =  (Button)findViewById(R.id.register_btn);
		register.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
			}
		});
	}

	protected final void waiting() {
		Log.d(TAG, "showWaiting");
		// Kept in mDialog so hideWaiting can dismiss it once the request ends.
		mDialog = ProgressDialog.show(this, "", Constants.loading, true);
		mDialog.setIndeterminate(true);
		mDialog.setInverseBackgroundForced(true);
	}
	
	private final void hideWaiting() {
		try {
			Log.d(TAG, "dismiss waiting");
			// The field is nulled after dismissing, so repeated calls from the callbacks or the
			// back press do nothing.
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		} catch (Throwable e) {
			Log.e(TAG, "[showWaiting]" + e.getMessage());
		}
	}
	
	private void procAuthSucc(JSON result) {
		try {
			// The cache is cleared before the app id check, so a rejected login still clears the
			// previous user's cached data.
			hideWaiting();
			// clear cached memory when change
			if (AbladeApp.getInstance().getmUser() != null) {
				AbladeApp.clearCacheMemory();
			}
			// When checkLegalAppid fails, only a dialog is shown and neither the user nor the
			// preferences are written, so the screen stays open.
			if (!AbladeApp.getInstance().checkLegalAppid((JSONObject)result)) {
				new AlertDialog.Builder(this)
				.setTitle("错误")
				.setNegativeButton("取消", null)
				.setMessage("此用户未在此应用上注册").show();
				return;
			}
			// The cast assumes the response is a JSON object; any exception here is only printed
			// and the screen stays open.
			AbladeApp.getInstance().setmUser((JSONObject)result);
			saveLoginInfo();
			gotoHome();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void doLogin(){
		waiting();
		try{
			// The body has the form {"user":{"login":id,"password":pwd}} and is sent by POST to
			// /auth.json.
			JSONObject item = new JSONObject();
			item.put("login", mUserid.getText().toString());
			item.put("password", mPassword.getText().toString());
			JSONObject user = new JSONObject();
			user.put("user", item);
			BCHttpService svc = new BCHttpService("/auth.json", HttpRequestType.POST);
			svc.setCallback(new BCHttpResultInterface() {
				
				@Override
				public void resultHandler(JSON result) {
					procAuthSucc(result);
				}
				
				@Override
				public void faultHandler(String faultMsg) {
					hideWaiting();
					new AlertDialog.Builder(LoginActivity.this)
					.setTitle("错误")
					.setNegativeButton("取消", null)
					.setMessage(faultMsg).show();
				}
				
				@Override
				public void errorHandler(String errorMsg) {
					hideWaiting();
					new AlertDialog.Builder(LoginActivity.this)
					.setTitle("错误")
					.setNegativeButton("取消", null)
					.setMessage(errorMsg).show();					
				}
			});
			svc.send(user);
		}catch(Exception e){
			Log.d(TAG, e.getMessage());
		}
	}
	
	private void loadInfo(){
		Log.d(TAG, "loadInfo");
		Intent intent = getIntent();
		if (intent.hasExtra("mob")) {
			Log.d(TAG, "is first login");
			String mob = intent.getStringExtra("mob");
			mUserid.setText(mob);
			// The default password is the last four characters of the mobile number, as the
			// registration dialog states; RegisterActivity only sends numbers of at least five
			// characters, e.g. 13800001234 gives 1234.
			mPassword.setText(mob.substring(mob.length()-4));
			isFirstLogin = true;
			mUserName = intent.getStringExtra("name");
		} else {
			SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
					Activity.MODE_PRIVATE);
			mUserid.setText(preferences.getString("UserName", null));
			// Remember defaults to true, so on a first run without saved data the box starts
			// checked.
			cb_save.setChecked(preferences.getBoolean("Remember", true));
			if (cb_save.isChecked()) {
				mPassword.setText(preferences.getString("PassWord", null));
			} else {
				mPassword.setText(null);
			}
		}
	}
	
	private void saveLoginInfo() {
		// Read at save time, so unchecking the box before a successful login removes any stored
		// password.
		mIsPwdRemember = cb_save.isChecked();

		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		String userName = mUserid.getText().toString();
		String passWord = mPassword.getText().toString();
		editor.putString("UserName", userName);
		if (mIsPwdRemember) {
			editor.putString("PassWord", passWord);
		} else {
			editor.remove("PassWord");
		}
		editor.putBoolean("Remember", mIsPwdRemember);
		// commit writes synchronously, so the values are stored before gotoHome finishes this
		// activity.
		editor.commit();
		Log.d(TAG, "save info " + userName);
	}
	
	@Override
	public void onBackPressed() {
		hideWaiting();
		Intent intent = new Intent(this, GuideActivity.class);
		// CLEAR_TOP brings back an existing GuideActivity and closes the activities above it;
		// finish then removes this screen too.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(intent);
		finish();
	}

	public void onBackClick(View v) {
		onBackPressed();
	}
	
	private void gotoHome() {
		Intent intent = new Intent(this, HomeTabActivity.class);
		// pass parameter if first login
		if (isFirstLogin) {
			intent.putExtra("isFirst", true);
			intent.putExtra("name", mUserName);
			intent.putExtra("mob", mUserid.getText().toString());
		}
		
		startActivity(intent);
		// finish removes the login screen so that going back from home does not return here.
		finish();		
	}
}
