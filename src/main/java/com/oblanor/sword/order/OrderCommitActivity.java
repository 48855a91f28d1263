/*
 * Collects the delivery details for the items in the shared cart and posts them as one order to
 * /order.json. When the screen is created it fills the client, address and summary fields and the
 * phone number from the launching intent, and sets the delivery date to today. On commit, doCommit
 * builds an order header from the form and one line per cart item, sends it, and shows a blocking
 * progress dialog. The BCHttpResultInterface callbacks close that dialog. On success the screen
 * opens OrderVerifyTabActivity with the server reply, empties the cart and finishes; on failure it
 * only shows an alert.
 */
package com.oblanor.sword.order;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.base.BCUtil;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.Constants;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.AlterDialogException;
import com.oblanor.sword.comp.BCEditText;
import com.oblanor.sword.model.CartItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class OrderCommitActivity extends Activity implements
		BCHttpResultInterface {
	private static String TAG = "OrderCommitActivity";
	private TextView mClient;
	private BCEditText mAddress;
	private BCEditText mMemto;
	private TextView mDatePicker;
	private TextView mSummary;
	private BCEditText etOrderBonus;

	private Button mBtnCommit;
	protected ProgressDialog mDialog;
	private Calendar mCalendar;

	/**
	 * Delivery date as "year-month-day" text with no zero padding; doCommit parses it back, so
	 * both places must keep the same field order.
	 */
	private String mDate = "";
	/**
	 * Phone number from the "mob" extra; it stays empty when the intent lacks that extra, and is
	 * sent as-is in the header.
	 */
	private String mMob = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_commit);
		initBtn();
		initEditText();
	}

	private void initEditText() {
		mClient = (TextView) findViewById(R.id.order_client_name);
		mAddress = (BCEditText) findViewById(R.id.order_client_address);
		mMemto = (BCEditText) findViewById(R.id.order_client_memto);
		mMemto.getEditText().setOnFocusChangeListener(
				new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// While the memo has focus it grows to at least three lines, and the clear
						// button shows only if there is text to clear.
						if (hasFocus) {
							mMemto.getEditText().setMinLines(3);
							if (mMemto.getText().length() > 0) {
								mMemto.setClearBtnVisable(true);
							} else {
								mMemto.setClearBtnVisable(false);
							}
						} else {
							mMemto.getEditText().setMinLines(1);
							mMemto.setClearBtnVisable(false);
						}
					}
				});
		mSummary = (TextView) findViewById(R.id.summary);
		etOrderBonus = (BCEditText) findViewById(R.id.orderbonus);
		// Defaults the prepayment to zero so need_pay equals the full cart total unless the user
		// changes it.
		etOrderBonus.setText("0");

		Intent it = this.getIntent();
		if (it.hasExtra("c_name")) {
			mClient.setText(it.getStringExtra("c_name"));
		}
		if (it.hasExtra("addr")) {
			mAddress.setText(it.getStringExtra("addr"));
		}
		if (it.hasExtra("summary")) {
			mSummary.setText(it.getStringExtra("summary"));
		}
		if (it.hasExtra("mob")) {
			mMob = it.getStringExtra("mob");
		}
		initDatePicker();
	}

	private void initBtn() {
		this.mBtnCommit = (Button) this.findViewById(R.id.btn_commit);
		mBtnCommit.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCommit();
			}
		});
	}

	private void initDatePicker() {
		mDatePicker = (TextView) findViewById(R.id.order_client_delivery_time);
		mCalendar = Calendar.getInstance();
		final int year = mCalendar.get(Calendar.YEAR);
		final int monthOfYear = mCalendar.get(Calendar.MONTH);
		final int dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
		// Calendar months are zero-based, hence the +1; month index 2, day 5 gives "…-3-5".
		this.mDate = new StringBuilder().append(year).append("-")
				.append((monthOfYear + 1)).append("-").append(dayOfMonth)
				.toString();

		mDatePicker.setText(this.mDate);
		this.mDatePicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog always opens at the date captured when the screen was created, not at
				// the last picked date, because the year, month and day passed here are the finals
				// from initDatePicker.
				new DatePickerDialog(OrderCommitActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								mDate = new StringBuilder().append(year)
										.append("-").append((monthOfYear + 1))
										.append("-").append(dayOfMonth)
										.toString();

								mDatePicker.setText(mDate);
							}
						}, year, monthOfYear, dayOfMonth).show();
			}
		});
	}

	private void doCommit() {
		try {

			JSONObject header = new JSONObject();
			header.put("userid", AbladeApp.getInstance().getmUser()
					.getString("userid"));
			header.put("mob", this.mMob);
			header.put("c_name", this.mClient.getText().toString());
			header.put("addr", this.mAddress.getText().toString());
			header.put("bid", AbladeApp.getInstance().getCurrentBid());

			header.put("memo", this.mMemto.getText());
			header.put("cid", AbladeApp.getInstance().getCurrentCid());

			// prepay is also parsed by Float.valueOf for need_pay. Non-numeric text throws there,
			// and the order is not sent: the catch below says so.
			String prepay = this.etOrderBonus.getText().toString();
			// Empty prepayment becomes "0" so the Float.valueOf call for need_pay below does not
			// fail on it.
			if (prepay == null || "".equals(prepay)) {
				prepay = "0";
			}
			header.put("first_pay", prepay);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			// Unpadded text such as "…-3-5" still parses with this pattern; what is sent is
			// Date.toString() of the result, not the yyyy-MM-dd text, and a parse failure lands in
			// the catch.
			header.put("send_time", sdf.parse(this.mDate).toString());

			JSONObject json_body = AbladeApp.getInstance().getAppid();
			json_body.put("HdOrder", header);

			JSONArray lines = new JSONArray();
			float sum_need_pay = 0.0f;
			float total_price = 0.0f;
			for (CartItem it : AbladeApp.getInstance().mCart) {
				JSONObject line = new JSONObject();
				line.put("code", it.product.getString("code"));
				line.put("color", it.product.getString("color"));
				line.put("name", it.product.getString("name"));
				line.put("brand", it.product.getString("brand"));
				line.put("spec", it.product.getString("spec"));
				line.put("i_type", it.product.getString("i_type"));
				line.put("family", it.product.getString("family"));
				line.put("ori_price", it.product.getFloatValue("price"));

				// 折扣
				line.put("discount", it.getDiscount());
				line.put("num", it.getNum());
				line.put("price", it.getPrice());
				// Profit is per unit: the line's selling price minus the product's purchase price,
				// not multiplied by num.
				line.put("profit", it.getPrice()
						- it.product.getFloatValue("purchase_price"));

				lines.add(line);
				// Running total of what the customer owes, e.g. price 10.5 × num 2 adds 21.
				sum_need_pay += it.getPrice() * it.getNum();
				total_price += it.product.getFloatValue("price") * it.getNum();
			}
			// need_pay is the cart total minus the prepayment, passed through BCUtil.get2Digital;
			// a total of 21 and prepayment "5" give 16.
			header.put("need_pay", BCUtil.get2Digital(sum_need_pay
					- Float.valueOf(prepay)));
			header.put("off_price", "0");

			json_body.put("lines", lines);

			BCHttpService svc = new BCHttpService("/order.json",
					BCHttpService.HttpRequestType.POST);
			svc.setCallback(this);
			svc.send(json_body);
			// The dialog is shown only after send is called; each of the three callbacks below
			// closes it.
			waiting();

		} catch (Exception ex) {
			ex.printStackTrace();
			new AlterDialogException(this, "订单提交失败, 请检查输入");
		}
	}

	protected final void waiting() {
		mDialog = ProgressDialog.show(this, "", Constants.loading, true);
		mDialog.setIndeterminate(true);
	}

	private final void hideWaiting() {
		try {
			// mDialog is set to null after dismissing so onBackPressed can tell whether a request
			// is still being waited on.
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
	}

	@Override
	public void onBackPressed() {
		// While a request is pending, Back only closes the progress dialog and the screen stays
		// open; the request itself is not cancelled.
		if (mDialog != null) {
			hideWaiting();
		} else {
			super.onBackPressed();
		}

	}

	public void onBackClick(View v) {
		onBackPressed();
	}

	@Override
	public void resultHandler(JSON result) {
		this.hideWaiting();

		Toast toast = Toast.makeText(getApplicationContext(), "订单提交成功",
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();

		// The reply is passed on as JSON text. The cart is cleared only after the verify screen
		// has been started, and this screen then finishes so Back does not return to a submitted
		// order.
		Intent it = new Intent(this, OrderVerifyTabActivity.class);
		it.putExtra("data", result.toJSONString());
		it.putExtra("source", "OrderInfoActivity");
		startActivity(it);
		AbladeApp.getInstance().clearmCart();
		finish();

	}

	@Override
	public void errorHandler(String errorMsg) {
		this.hideWaiting();
		new AlterDialogException(this, "网络异常 " + errorMsg);
	}

	@Override
	public void faultHandler(String faultMsg) {
		this.hideWaiting();
		new AlterDialogException(this, "网络异常 " + faultMsg);
	}
}
