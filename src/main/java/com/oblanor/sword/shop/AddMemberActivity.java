/*
 * Collects the first page of a new member's details (name, mobile, card number, birthday and
 * gender) and hands them to AddMemberStep2Activity. Tapping the gender or birth text opens a
 * picker that writes its choice back into that text view. The next-step button checks the required
 * fields and packs the form, the logged-in user's name and the current cid and bid into a
 * JSONObject. It then starts step two with request code 0. When step two reports RESULT_OK this
 * screen finishes too, so both pages close together.
 */
package com.oblanor.sword.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.CustomerDatePickerDialog;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.Constants;
import com.oblanor.sword.R;

public class AddMemberActivity extends Activity implements
		DatePickerDialog.OnDateSetListener {
	private static String TAG = "AddMemberActivity";

	private LinearLayout mFormLayout;
	private EditText mCname;
	private EditText mCardsn;
	private EditText mMob;
	private TextView mBirth;
	private TextView mGender;


	private PopupWindow popupWindow;
	private LayoutInflater mInflater;

	private Button btnNextStep;
	/**
	 * Rebuilt on every successful next-step tap, then sent to step two inside the intent.
	 */
	private JSONObject mCustomer;

	/**
	 * Non-null only while the loading dialog from waiting() is showing; onBackPressed reads it to
	 * choose between dismissing the dialog and leaving the screen.
	 */
	protected ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_create);
		Log.d(TAG, "onCreate");

		initCtrls();
	}

	private void initCtrls() {
		mInflater = getLayoutInflater();

		mCname = (EditText) this.findViewById(R.id.c_name);
		mMob = (EditText) this.findViewById(R.id.mob);
		mBirth = (TextView) this.findViewById(R.id.birth);
		initBirth();
		mCardsn = (EditText) this.findViewById(R.id.cardsn);
		initGender();

		btnNextStep = (Button) this.findViewById(R.id.btn_nextstep);
		btnNextStep.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doNextStep();
			}
		});

		mFormLayout = (LinearLayout) this.findViewById(R.id.layout1);

	}

	private void initGender() {
		mGender = (TextView) this.findViewById(R.id.gender);
		// Picking an item copies that entry into the gender text, which stays as laid out until
		// the user picks one.
		final CharSequence[] array = { "男", "女" };
		mGender.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog dialog = new AlertDialog.Builder(
						AddMemberActivity.this).setTitle(null).setItems(array,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								mGender.setText(array[which]);
							}
						}).create();
				dialog.show();
			}
		});
	}

	/**
	 * Built on the first tap and reused after that, so later taps reopen the same dialog.
	 */
	private CustomerDatePickerDialog datePickerDialog;
	/**
	 * Zero-based month and the day last chosen; they seed the date dialog when it is first built,
	 * starting at month 0, day 1.
	 */
	private int month_index = 0;
	private int day_index = 1;

	private void initBirth() {
		mBirth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (datePickerDialog == null) {
					// Year is passed as 0; onDateSet keeps only the month and the day.
					datePickerDialog = new CustomerDatePickerDialog(
							AddMemberActivity.this, AddMemberActivity.this, 0,
							month_index, day_index);
				}
				datePickerDialog.show();
			}
		});
	}

	/**
	 * Keeps the zero-based month and the day, and shows them as "month-day" with the month made
	 * one-based: monthOfYear 2 and dayOfMonth 5 display as "3-5".
	 */
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		month_index = monthOfYear;
		day_index = dayOfMonth;
		mBirth.setText(new StringBuilder().append(month_index + 1)
				.append("-").append(day_index).toString());
	}

	protected final void waiting() {
		Log.d(TAG, "showWaiting");
		mDialog = ProgressDialog.show(this, "", Constants.loading, true);
	}

	/**
	 * Dismisses and clears the loading dialog; any Throwable from dismiss is logged, not thrown.
	 */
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
	 * While a loading dialog is up, back only dismisses it; otherwise the normal back action runs.
	 */
	@Override
	public void onBackPressed() {
		if (mDialog != null) {
			hideWaiting();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Takes a View so it can act as a click handler; it only routes to onBackPressed.
	 */
	public void onBackClick(View view) {
		onBackPressed();
	}

	/**
	 * Returns false and shows a long toast centred vertically when the name or mobile field is
	 * empty; the other fields may be blank.
	 */
	private boolean checkInput() {
		if ("".equals(mCname.getText().toString())
				|| "".equals(mMob.getText().toString())
				|| "".equals(mMob.getText().toString())) {
			Toast toast = Toast.makeText(getApplicationContext(), "必填字段未填写完整",
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			return false;
		}
		return true;
	}

	private void doNextStep() {
		try {
			if (checkInput()) {
				mCustomer = new JSONObject();
				// User name, cid and bid come from the application singleton; step two writes
				// these keys again before sending.
				mCustomer.put("user", AbladeApp.getInstance().getmUser()
						.getString("name"));
				mCustomer.put("cid", AbladeApp.getInstance().getCurrentCid());
				mCustomer.put("bid", AbladeApp.getInstance().getCurrentBid());
				mCustomer.put("c_name", mCname.getText().toString());
				// Holds the shown "month-day" text, or the field's text as laid out if no date was
				// picked.
				mCustomer.put("birth", mBirth.getText());
				mCustomer.put("sn", mCardsn.getText().toString());
				mCustomer.put("mob", mMob.getText().toString());
				mCustomer.put("sex", mGender.getText().toString());

				Intent intent = new Intent(AddMemberActivity.this,
						AddMemberStep2Activity.class);
				// The JSONObject goes as an extra under this key, and step two reads it back with
				// the same key.
				intent.putExtra(
						"com.oblanor.sword.shop.AddMemberStep2Activity",
						mCustomer);
				startActivityForResult(intent, 0);

			}
		} catch (Exception ex) {
			// Any exception while building the object or starting step two is only printed, and
			// the form stays as it was.
			ex.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 matches doNextStep; if step two is cancelled this screen stays open for
		// edits.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			finish();
		}
	}

}
