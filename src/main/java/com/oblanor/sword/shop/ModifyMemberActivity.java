/*
 * Edits or deletes one member record, which arrives as a JSON string in the "mCustomer" intent
 * extra. initCtrls fills the form from that object and wires the controls; the birthday, gender
 * and level pickers write their choices back into the form. The two buttons post either an update
 * or a destroy request for the record's "_id". Both requests share the progress dialog held in
 * mDialog, and their callbacks show a toast with the outcome, may change the local "customers"
 * cache, and close the screen through onBackPressed.
 */
package com.oblanor.sword.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.base.CustomerDatePickerDialog;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.Constants;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.NumberPicker;
import com.oblanor.sword.comp.RightDrawableOnTouchListener;

import java.text.NumberFormat;

/**
 * Acts as its own callback for the update request and as the date listener for the birthday
 * dialog; the delete request uses a separate anonymous callback.
 */
public class ModifyMemberActivity extends Activity implements
		BCHttpResultInterface, DatePickerDialog.OnDateSetListener {
	private static String TAG = "ModifyMemberActivity";

	/**
	 * Starts as the record parsed from the intent; resultHandler replaces it with the server's
	 * update response, which onUpdateOk then reads.
	 */
	private JSONObject mCustomer = null;
	protected ProgressDialog mDialog;
	private NumberPicker mDiscount;
	private EditText mCname;
	private TextView mBirth;
	private PopupWindow popupWindow;
	private LayoutInflater mInflater;
	private EditText mCardsn;
	private EditText mMob;
	private LinearLayout mFormLayout;
	private EditText mMemo;
	private Button mBtnDel;
	private Button mBtnUpdate;
	private ProgressBar mProgressBar;
	private TextView mGender;
	private CustomerDatePickerDialog datePickerDialog;
	private EditText mScore;
	private EditText level;

	/**
	 * Birthday month, kept zero-based as onDateSet receives it, and day of month; they stay at
	 * January 1 until parseBirthday or onDateSet changes them.
	 */
	private int month_index = 0;
	private int day_index = 1;
	/**
	 * Level names taken from the cache manager in onCreate and offered by onClickDrawable.
	 */
	private String[] levelArray;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_update);
		Log.d(TAG, "onCreate");
		levelArray = AbladeApp.getInstance().mCacheManager
				.getCustomLevelType();
		initCtrls();
	}

	private void initCtrls() {
		mFormLayout = (LinearLayout) findViewById(R.id.ly1);

		// If parsing yields null, nothing below runs, so no field is filled and neither button
		// gets a listener.
		mCustomer = JSON.parseObject(getIntent().getStringExtra("mCustomer"));
		if (mCustomer != null) {
			mInflater = getLayoutInflater();

			mCname = (EditText) findViewById(R.id.c_name);
			mCname.setText(mCustomer.getString("c_name"));

			mMob = (EditText) findViewById(R.id.mob);
			if(mCustomer.containsKey("mob"))
				mMob.setText(mCustomer.getString("mob"));

			// birth stays null when the key is absent, so the birthday label keeps its layout text
			// and the indices keep their defaults.
			String birth=null;
			if(mCustomer.containsKey("birth")){
				birth = mCustomer.getString("birth");
				parseBirthday(birth);
			}
			mBirth= (TextView) findViewById(R.id.birth);
			if (birth != null && !"".equals(birth))
				mBirth.setText(getBirthDayStr());
			initBirth();
			
			mCardsn = (EditText) findViewById(R.id.cardsn);
			mCardsn.setText(mCustomer.getString("sn"));
			
			mGender =  (TextView) findViewById(R.id.gender);
			if(mCustomer.containsKey("sex"))
				mGender.setText(mCustomer.getString("sex"));
			initGender();

			// Passes 70 and 100 with the stored discount, falling back to 100 when the record has
			// none; the picker gets an integer-only number format.
			mDiscount = (NumberPicker) findViewById(R.id.discount);
			final NumberFormat nf = NumberFormat.getInstance();
			nf.setParseIntegerOnly(true);
			if(mCustomer.containsKey("discount"))
				mDiscount.init(70, 100, mCustomer.getIntValue("discount"),
					null, nf);
			else
				mDiscount.init(70, 100, 100,
						null, nf);
			
			mScore = (EditText) findViewById(R.id.score);
			if(mCustomer.containsKey("score"))
				mScore.setText(mCustomer.getString("score"));
			
			mMemo = (EditText) findViewById(R.id.memo);
			if(mCustomer.containsKey("memo"))
				mMemo.setText(mCustomer.getString("memo"));

			level=(EditText)findViewById(R.id.level);
			if (mCustomer.containsKey("level"))
				level.setText(mCustomer.getString("level"));

			// Touches handled by this listener open the level list through onClickDrawable, and
			// its true result is returned.
			level.setOnTouchListener(new RightDrawableOnTouchListener(level) {
				@Override
				public boolean onDrawableTouch(final MotionEvent event) {

					return onClickDrawable(level);
				}
			});

			// The btn_commit button sends the delete request; right_btn below sends the update.
			mBtnDel = (Button) findViewById(R.id.btn_commit);
			mBtnDel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					 doDelete();
				}
			});
			mBtnUpdate =  (Button) findViewById(R.id.right_btn);
			mBtnUpdate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					 doUpdate();
				}
			});
		}
	}

	/**
	 * Accepts "M-D" or "M月D日": both "3-15" and "3月15日" give month_index 2 and day_index 15. Any
	 * other text is only logged. For "3-", month_index becomes 2 and parsing the empty day then
	 * throws, so day_index keeps its earlier value.
	 */
	private void parseBirthday(String birthdayStr) {
		if (birthdayStr != null && !"".equals(birthdayStr)) {
			String[] month_day=null;
			if(birthdayStr.contains("-"))
				month_day = birthdayStr.split("-");
			else if(birthdayStr.contains("月"))
				month_day=birthdayStr.replaceAll("日","").split("月");
			else
				Log.d(TAG,"volatile birthdayStr.");
			if(month_day!=null){
				String month_index_str=month_day[0];
				String day_index_str=month_day.length > 1 ? month_day[1] : "";
				try {
					this.month_index = Integer.parseInt(month_index_str)-1;
					this.day_index = Integer.parseInt(day_index_str);
				} catch (Exception e) {
					Log.d(TAG, "volatile birthdayStr.");
				}
			}
		}
		
	}

	/**
	 * Rebuilds the display text from the indices, so month_index 2 and day_index 15 give "3-15".
	 * doUpdate sends this label text as "birth".
	 */
	private String getBirthDayStr() {
		return new StringBuilder(String.valueOf(month_index + 1)).
				append("-").append(day_index).toString();
	}

	private static final String[] mGenderOpts = {"男","女"};
	private void initGender(){
		mGender =  (TextView) findViewById(R.id.gender);
		// The tapped label goes straight into the gender field, and doUpdate sends it as "sex"
		// only when the field is not empty.
		final CharSequence[] array = { "男", "女"};
		mGender.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AlertDialog dlg = new AlertDialog.Builder(ModifyMemberActivity.this)
						.setTitle(null)
						.setItems(array,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										mGender.setText(array[which]);
									}
								}).create();
				dlg.show();
			}
		});
	}

	private void initBirth() {
		mBirth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is built once, with year 0 and the indices as they are at the first
				// tap. Later taps reuse that dialog instead of rereading month_index and
				// day_index.
				if (datePickerDialog == null)
					datePickerDialog = new CustomerDatePickerDialog(
							ModifyMemberActivity.this,
							ModifyMemberActivity.this, 0,
							month_index, day_index);
				datePickerDialog.show();
			}
		});
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The year is dropped; only month and day are kept, and the label is refreshed in "M-D"
		// form.
		month_index = monthOfYear;
		day_index = dayOfMonth;
		mBirth.setText(getBirthDayStr());
	}

	/**
	 * Dismisses any dialog already showing first, so repeated calls leave only one progress
	 * dialog, the one referenced by mDialog.
	 */
	protected final void waiting() {
		Log.d(TAG, "showWaiting");
		hideWaiting();
		mDialog = ProgressDialog.show(this, "", Constants.loading, true);
	}

	/**
	 * Clearing mDialog matters because onBackPressed finishes the screen only once mDialog is
	 * null.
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
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onBackPressed() {
		// While a request is pending, Back only removes the progress dialog and keeps the screen
		// open. The callbacks call hideWaiting first, so their later onBackPressed closes the
		// screen.
		if (mDialog != null)
			hideWaiting();
		else
			super.onBackPressed();
	}

	public void onBackClick(View v) {
		onBackPressed();
	}

	/**
	 * The cache changes only when mCustomer carries op_result "true"; in that case the first
	 * element of its "ref_object" array goes to updateObj for "customers". The screen closes
	 * either way.
	 */
	private void onUpdateOk() {
		if (mCustomer != null
				&& mCustomer.containsKey("op_result") && mCustomer.getString(
				"op_result").equals("true"))
			AbladeApp
					.getInstance()
					.mCacheManager
					.updateObj("customers",
							mCustomer.getJSONArray("ref_object").getJSONObject(
									0));
		onBackPressed();
	}

	@Override
	public void resultHandler(JSON result) {
		hideWaiting();
		Toast toast = Toast.makeText(getApplicationContext(), "操作成功", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
		// The cast requires the update response to be a JSON object, because onUpdateOk reads
		// op_result and ref_object from it.
		mCustomer = (JSONObject) result;
		onUpdateOk();
	}

	@Override
	public void errorHandler(String errorMsg) {
		hideWaiting();
		Toast toast = Toast.makeText(getApplicationContext(), "操作失败，请检查网络并重试",
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
		// On failure mCustomer is still the record from the intent, so onUpdateOk touches the
		// cache only if that record itself holds op_result "true".
		onUpdateOk();
	}

	@Override
	public void faultHandler(String faultMsg) {
		hideWaiting();
		Toast toast = Toast.makeText(getApplicationContext(), "操作失败，请检查网络并重试",
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
		onUpdateOk();
	}

	private void doUpdate() {
		// An exception thrown before waiting is reached is only printed, so no progress dialog
		// appears and the screen stays open.
		try {
			// The app id object serves as the request body, and the edited record is nested inside
			// it under "Crm::Custom".
			JSONObject body =  AbladeApp
					.getInstance().getAppid();

			JSONObject record = new JSONObject();
			
			record.put("user", AbladeApp.getInstance().getmUser()
					.getString("name"));
			record.put("cid", AbladeApp.getInstance().getCurrentCid());
			record.put("bid", AbladeApp.getInstance().getCurrentBid());
			record.put("c_name", mCname.getText().toString());
			record.put("birth", mBirth.getText().toString());
			record.put("memo", mMemo.getText().toString());
			record.put("sn", mCardsn.getText().toString());
			record.put("level", level.getText());

			// If the picker value cannot be read as a number, the discount is sent as 100.
			try {
				record.put("discount", (int) mDiscount.getValue());
			} catch (NumberFormatException nfe) {
				record.put("discount", 100);
			}
			// A score that is empty or not an integer, such as "abc", is sent as 10.
			try {
				if (mScore.getText().toString() != null)
					record.put("score",
							Integer.parseInt(mScore.getText().toString()));
			} catch (NumberFormatException nfe) {
				record.put("score", 10);
			}

			record.put("mob", mMob.getText().toString());
			if (mGender.getText().length() != 0)
				record.put("sex", mGender.getText().toString());

			BCHttpService svc = new BCHttpService(
					"/crm/custom/update/" + mCustomer.getString("_id")
							+ ".json", BCHttpService.HttpRequestType.POST);
			body.put("Crm::Custom", record);

			svc.setCallback(this);
			svc.send(body);
			waiting();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void doDelete() {
		try {
			// waiting runs here and again after send; the second call dismisses the first dialog
			// and shows a new one.
			waiting();
			JSONObject body = AbladeApp
					.getInstance().getAppid();
			BCHttpService svc = new BCHttpService("/crm/custom/destroy/"
					+ mCustomer.getString("_id") + ".json", BCHttpService.HttpRequestType.POST);
			// The delete reports to its own callback, so resultHandler and the cache logic in
			// onUpdateOk play no part in it.
			svc.setCallback(new BCHttpResultInterface() {
				@Override
				public void resultHandler(JSON result) {
					hideWaiting();
					Toast toast = Toast.makeText(getApplicationContext(),
							"删除成功", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 0);
					toast.show();
					onDeleteOk();
				}

				@Override
				public void faultHandler(String faultMsg) {
					hideWaiting();
					Toast toast = Toast.makeText(getApplicationContext(),
							"操作失败，请检查网络并重试", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
					onBackPressed();
				}

				@Override
				public void errorHandler(String errorMsg) {
					hideWaiting();
					Toast toast = Toast.makeText(getApplicationContext(),
							"操作失败，请检查网络并重试", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
					onBackPressed();
				}
			});
			svc.send(body);
			waiting();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Called once the server confirmed the delete: the cached customer is removed and the screen
	 * closes. On error or fault the screen closes with the cache unchanged.
	 */
	private void onDeleteOk() {
		// mCustomer is still the record parsed from the intent here, because only the update
		// callback replaces it.
		AbladeApp.getInstance().mCacheManager.deleteObj("customers",
				mCustomer);
		onBackPressed();
	}

	/**
	 * Writes the chosen levelArray entry into the given view, cast to EditText. Returning true
	 * tells the touch listener the event was handled.
	 */
	public boolean onClickDrawable(final View view) {
		final AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle("选择会员级别")
				.setItems(levelArray,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								((EditText) view).setText(levelArray[which]);
							}
						}).create();
		dlg.show();
		return true;
	}
}
