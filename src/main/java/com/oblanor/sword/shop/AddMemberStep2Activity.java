/*
 * Second page of adding a member: it receives the customer fields from the first page, lets the
 * user set discount, score, level and memo, and posts the whole record to the server. onCreate
 * rebuilds the incoming extra into mCustomer, and doCommit adds the remaining fields and sends it.
 * The BCHttpResultInterface callbacks then close the loading dialog. On success the server's reply
 * replaces mCustomer, is cached under "customers", and RESULT_OK is returned so the first page
 * finishes too. On error or fault a message dialog appears and the screen stays open.
 */
package com.oblanor.sword.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.base.BCHttpService.HttpRequestType;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.Constants;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.AlterDialogException;
import com.oblanor.sword.comp.NumberPicker;
import com.oblanor.sword.comp.RightDrawableOnTouchListener;

import java.text.NumberFormat;
import java.util.Map;

public class AddMemberStep2Activity extends Activity implements
		BCHttpResultInterface {
	private static String TAG = "AddMemberStep2Activity";

	private PopupWindow popupWindow;
	private LayoutInflater mInflater;
	private NumberPicker mDiscount;
	private EditText mScore;
	private EditText mMemo;
	/**
	 * The record being built; after a successful post it holds the object the server returned.
	 */
	private JSONObject mCustomer;

	private EditText mLevel;
	/**
	 * Level names from the cache; they fill the level chooser, and the first one is the default.
	 */
	private String[] levelArray;
	
	protected ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_create_step2);
		Log.d(TAG, "onCreate");

		Intent incomeIntent = this.getIntent();
		Bundle extras = incomeIntent.getExtras();

		// The extra is read as a Map and copied into a new JSONObject, so its key must match the
		// one the first page used.
		mCustomer = new JSONObject((Map) extras
				.get("com.oblanor.sword.shop.AddMemberStep2Activity"));
		
		levelArray = AbladeApp.getInstance().mCacheManager.getCustomLevelType();
		
		initCtrls();
	}

	private void initCtrls() {
		mInflater = getLayoutInflater();

		mDiscount = (NumberPicker) this.findViewById(R.id.discount);
		initDiscount();
		mScore = (EditText) this.findViewById(R.id.score);
		// Score starts at "0"; doCommit sends 10 for text that is not an integer.
		mScore.setText("0");
		mLevel = (EditText) this.findViewById(R.id.level);
		// With no cached levels the field starts empty.
		if(levelArray.length>0) {
			mLevel.setText(levelArray[0]);
		}
		// Only touches on the field's right drawable open the level chooser.
		mLevel.setOnTouchListener(new RightDrawableOnTouchListener(
				mLevel) {
			@Override
			public boolean onDrawableTouch(final MotionEvent event) {
				return onClickDrawable(mLevel);
			}
		});
		mMemo = (EditText) this.findViewById(R.id.memo);
		mMemo.setText("");
		Button btnCommit = (Button) this.findViewById(R.id.btn_commit);
		btnCommit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doCommit();
			}
		});
	}
	
	/**
	 * Shows the level list and writes the chosen name into the given view, which must be an
	 * EditText; returning true marks the touch as handled.
	 */
	public boolean onClickDrawable(final View view) {
		AlertDialog dialog = new AlertDialog.Builder(
				AddMemberStep2Activity.this)
				.setTitle("选择会员级别")
				.setItems(levelArray,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								((EditText) view)
										.setText(levelArray[which]);
							}
						}).create();
		dialog.show();
		return true;
	}

	/**
	 * Sets up the discount picker with a NumberFormat that parses whole numbers only.
	 */
	private void initDiscount() {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setParseIntegerOnly(true);
		mDiscount.init(70f, 100, 100, null, nf);
	}

	protected final void waiting() {
		Log.d(TAG, "showWaiting");
		mDialog = ProgressDialog.show(this, "", Constants.loading, true);
	}

	private final void hideWaiting() {
		try {
			Log.d(TAG, "dismiss waiting");
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		} catch (Throwable ex) {
			Log.e(TAG, "[showWaiting]" + ex.getMessage());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onBackPressed() {
		if (mDialog != null) {
			hideWaiting();
		} else {
			super.onBackPressed();
		}
	}

	public void onBackClick(View view) {
		onBackPressed();
	}

	/**
	 * Adds the saved record to the cache's "customers" entry, then returns RESULT_OK, which the
	 * first page takes as its cue to finish.
	 */
	private void onAddOk() {
		AbladeApp.getInstance().mCacheManager
				.addObj("customers", mCustomer);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Gets the server reply on success: closes the loading dialog, shows a long confirmation toast
	 * at the top and hands the reply to onAddOk.
	 */
	public void resultHandler(JSON obj) {
		hideWaiting();
		Toast toast = Toast.makeText(getApplicationContext(), "操作成功",
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
		mCustomer = (JSONObject) obj;
		onAddOk();
	}

	/**
	 * Error and fault both close the loading dialog and show the same retry message, leaving the
	 * form filled so the user can submit again.
	 */
	public void errorHandler(String errorObj) {
		hideWaiting();
		new AlterDialogException(this, "操作失败，请检查网络并重试");
	}

	public void faultHandler(String errorObj) {
		hideWaiting();
		new AlterDialogException(this, "操作失败，请检查网络并重试");
	}

	/**
	 * Puts mCustomer into the app id object under the "Crm::Custom" key and posts that object to
	 * /crm/custom.json, with this activity as the callback. The loading dialog opens after send,
	 * and the result callbacks dismiss it.
	 */
	private void doCommit() {
		try {
			JSONObject appid = AbladeApp.getInstance().getAppid();
			mCustomer.put("user", AbladeApp.getInstance().getmUser()
					.getString("name"));
			
			mCustomer.put("cid", AbladeApp.getInstance().getCurrentCid());
			mCustomer.put("bid", AbladeApp.getInstance().getCurrentBid());
			
			mCustomer.put("memo", mMemo.getText().toString());
			mCustomer.put("level", mLevel.getText().toString());
			try {
				// If reading the picker value throws NumberFormatException, a discount of 100 is
				// sent.
				mCustomer.put("discount", (int)mDiscount.getValue());
			} catch(NumberFormatException ex) {
				mCustomer.put("discount", 100);
			}
			
			try {
				mCustomer.put("score",
						Integer.parseInt(mScore.getText().toString()));
			} catch (NumberFormatException ex) {
				mCustomer.put("score", 10);
			}

			BCHttpService svc = new BCHttpService("/crm/custom.json",
					HttpRequestType.POST);
			appid.put("Crm::Custom", mCustomer);

			svc.setCallback(this);
			svc.send(appid);

			waiting();
		} catch (Exception ex) {
			// Any other exception is only printed; if it comes before waiting(), no loading dialog
			// appears.
			ex.printStackTrace();
		}
	}
}
