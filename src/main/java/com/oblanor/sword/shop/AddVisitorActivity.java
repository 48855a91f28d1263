/*
 * Records a batch of shop visitors: the user picks a two-hour time slot, a branch and a sales
 * adviser, enters visitor and trial counts, and submits them to the server. The three pickers are
 * text views that open item dialogs, and the sales list depends on the branch text at the moment
 * it is tapped. doCommit turns the choices into a request, shows a loading dialog and waits for
 * the BCHttpResultInterface callbacks, which dismiss it. Success returns RESULT_OK and closes the
 * screen, while errors show a retry message; backing out returns RESULT_CANCELED.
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
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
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
import com.oblanor.sword.comp.BCEditText;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AddVisitorActivity extends Activity implements
		BCHttpResultInterface {
	private static String TAG = "AddVistorActivity";
	/**
	 * Seven two-hour slots from 8:00 to 22:00; doCommit works out hours from a slot's position, so
	 * the list order must match that arithmetic.
	 */
	private static final String[] mTimeOpts = { "8:00-10:00", "10:00-12:00",
			"12:00-14:00", "14:00-16:00", "16:00-18:00", "18:00-20:00",
			"20:00-22:00", };

	private TextView mTime;
	private TextView mSales;
	private TextView mBranch;
	private BCEditText mVisitNum;
	private BCEditText mExpNum;

	private PopupWindow popupWindow;
	private LayoutInflater mInflater;
	/**
	 * Index of the chosen slot in mTimeOpts, kept in the range 0 to 6 by initTimes and by the
	 * dialog.
	 */
	private int mTmIndex = 0;

	protected ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visitor_add);
		Log.d(TAG, "onCreate");

		initCtrls();
	}

	private void initCtrls() {
		mInflater = getLayoutInflater();
		initTimes();
		initBranchs();
		initSales();

		mVisitNum = (BCEditText) this.findViewById(R.id.visitor_num);
		mExpNum = (BCEditText) this.findViewById(R.id.exp_num);

		Button btnCommit = (Button) this.findViewById(R.id.btn_commit);
		btnCommit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doCommit();
			}
		});
	}

	private void initTimes() {
		Date now = new Date();
		// Preselects the slot holding the current hour: 13:xx gives (13-8)/2 = 2, "12:00-14:00".
		// Early hours clamp to slot 0 (hour 5 gives -3/2 = -1), and late ones to the last slot
		// (hour 23 gives 7, which becomes 6).
		mTmIndex = (now.getHours() - 8) / 2;
		if (mTmIndex < 0)
			mTmIndex = 0;
		if (mTmIndex >= mTimeOpts.length) {
			mTmIndex = mTimeOpts.length - 1;
		}
		mTime = (TextView) this.findViewById(R.id.spinner1);
		mTime.setText(mTimeOpts[mTmIndex]);
		mTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog dialog = new AlertDialog.Builder(
						AddVisitorActivity.this)
						.setTitle("请选择时间段")
						.setItems(mTimeOpts,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// Keeps the index in step with the label, since doCommit
										// reads the index, not the text.
										mTmIndex = which;
										mTime.setText(mTimeOpts[which]);
									}
								}).create();
				dialog.show();
			}
		});
	}

	private void initBranchs() {
		mBranch = (TextView) this.findViewById(R.id.spinner2);
		// Starts on the current branch name; the branch list is fetched again on every tap.
		mBranch.setText(AbladeApp.getInstance().getCurrentBranchName());
		mBranch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				final List<String> branchs = AbladeApp.getInstance()
						.getAllBranchName();
				final CharSequence[] array = branchs.toArray(new String[branchs
						.size()]);

				AlertDialog dialog = new AlertDialog.Builder(
						AddVisitorActivity.this)
						.setTitle("请选择部门")
						.setItems(array,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										mBranch.setText(array[which]);
									}
								}).create();
				dialog.show();
			}
		});
	}

	private void initSales() {
		mSales = (TextView) this.findViewById(R.id.spinner3);
		mSales.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Employees are looked up by the branch name shown right now, so a new branch
				// gives a new list; the sales text is not cleared when the branch changes.
				ArrayList<String> sales = AbladeApp.getInstance()
						.getAllEmployee(mBranch.getText().toString());
				// With no employees for that branch no dialog appears, and the sales text stays as
				// it was.
				if (!sales.isEmpty()) {
					final CharSequence[] array = sales.toArray(new String[sales
							.size()]);

					AlertDialog dialog = new AlertDialog.Builder(
							AddVisitorActivity.this)
							.setTitle("请选择销售顾问")
							.setItems(array,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											mSales.setText(array[which]);

										}
									}).create();
					dialog.show();
				}
			}
		});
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

	/**
	 * While loading, back only dismisses the dialog; otherwise the screen leaves with
	 * RESULT_CANCELED and an empty intent.
	 */
	@Override
	public void onBackPressed() {
		if (mDialog != null) {
			hideWaiting();
		} else {
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}

	public void onBackClick(View view) {
		onBackPressed();
	}

	/**
	 * On success it closes the loading dialog, shows a short toast at the top and returns
	 * RESULT_OK to the caller.
	 */
	public void resultHandler(JSON obj) {
		hideWaiting();
		Toast toast = Toast.makeText(getApplicationContext(), "操作成功",
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();

		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Error and fault both close the loading dialog and keep the screen open with the same retry
	 * message.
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
	 * Fills the app id object with userid, cid, bid, c_num, try_num and time_span, then posts it
	 * to /shop/visit/add_record.json. For time_span, slot index 0 gives 2810, index 1 gives 21012
	 * and index 6 gives 22022.
	 */
	private void doCommit() {
		try {
			JSONObject param = AbladeApp.getInstance().getAppid();
			// The user id is looked up from the branch and sales names; if none is found, the
			// logged-in user's own userid is used.
			String userid = AbladeApp.getInstance().getUserid(
					mBranch.getText().toString(), mSales.getText().toString());
			if (userid == null) {
				userid = AbladeApp.getInstance().getmUser()
						.getString("userid");
			}

			param.put("userid", userid);
			param.put("cid", AbladeApp.getInstance().getCurrentCid());
			param.put("bid", AbladeApp.getInstance().getCurrentBid());
			try {
				// An empty or non-numeric count is sent as 0.
				param.put("c_num",
						Integer.parseInt(mVisitNum.getText().toString()));
			} catch (NumberFormatException ex) {
				param.put("c_num", 0);
			}

			try {
				param.put("try_num",
						Integer.parseInt(mExpNum.getText().toString()));
			} catch (NumberFormatException ex) {
				param.put("try_num", 0);
			}

			// "2" followed by the start and end hour of the selected slot
			param.put(
					"time_span",
					Integer.parseInt("2" + (mTmIndex * 2 + 8)
							+ (((mTmIndex + 1) * 2 + 8))));

			BCHttpService svc = new BCHttpService(
					"/shop/visit/add_record.json", HttpRequestType.POST);

			svc.setCallback(this);
			svc.send(param);

			// Shown after send; the callbacks dismiss it, and pressing back while it is up
			// dismisses it without leaving.
			waiting();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
