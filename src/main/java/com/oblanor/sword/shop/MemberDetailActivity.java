/*
 * Shows one member's details: the member record arrives as a JSON string in the "data" extra, is
 * parsed once into mCustomer, and each field is copied into its own TextView. The same parsed
 * object feeds the dial handler and is serialized again for the edit screen, so both rely on
 * onCreate having parsed it first.
 */
package com.oblanor.sword.shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.sword.R;

public class MemberDetailActivity extends Activity {

	private final static String TAG = MemberDetailActivity.class
			.getSimpleName();
	private TextView mCname;
	private TextView mMob;
	private TextView mBirthday;
	private TextView mCardsn;
	private TextView mSex;
	private TextView mDiscount;
	private TextView mScore;
	private TextView mMemo;
	private TextView mLevel;
	/**
	 * Parsed member record; the code here only reads from it.
	 */
	private JSONObject mCustomer;
	private LayoutInflater mInflater;

	protected ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_detail);
		Log.d(TAG, "onCreate");
		this.initCustomer();
		// Views are filled only when parsing produced an object; otherwise they keep the layout's
		// defaults.
		if (this.mCustomer != null) {
			this.initCtrls();
		}
	}

	private void initCustomer() {
		String data = this.getIntent().getStringExtra("data");
		this.mCustomer = JSON.parseObject(data);
	}

	/**
	 * Each view is looked up and filled from the matching key, e.g. "birth" goes to R.id.birthday
	 * and "sn" to R.id.sn.
	 */
	private void initCtrls() {
		this.mInflater = this.getLayoutInflater();

		this.mCname = (TextView) this.findViewById(R.id.c_name);
		this.mCname.setText(this.mCustomer.getString("c_name"));

		this.mMob = (TextView) this.findViewById(R.id.mob);
		this.mMob.setText(this.mCustomer.getString("mob"));

		this.mBirthday = (TextView) this.findViewById(R.id.birthday);
		this.mBirthday.setText(this.mCustomer.getString("birth"));

		this.mCardsn = (TextView) this.findViewById(R.id.sn);
		this.mCardsn.setText(this.mCustomer.getString("sn"));

		this.mSex = (TextView) this.findViewById(R.id.sex);
		this.mSex.setText(this.mCustomer.getString("sex"));

		this.mDiscount = (TextView) this.findViewById(R.id.discount);
		this.mDiscount.setText(this.mCustomer.getString("discount"));

		this.mScore = (TextView) this.findViewById(R.id.score);
		this.mScore.setText(this.mCustomer.getString("score"));

		this.mMemo = (TextView) this.findViewById(R.id.memo);
		this.mMemo.setText(this.mCustomer.getString("memo"));

		this.mLevel = (TextView) this.findViewById(R.id.level);
		this.mLevel.setText(this.mCustomer.getString("level"));

		Button btn_edit = (Button) this.findViewById(R.id.btn_commit);
		btn_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MemberDetailActivity.this,
						ModifyMemberActivity.class);
				// The edit screen receives the record under the "mCustomer" key, not "data", and
				// this screen then finishes, so it is not left behind the edit screen.
				intent.putExtra("mCustomer",
						MemberDetailActivity.this.mCustomer.toJSONString());
				MemberDetailActivity.this.startActivity(intent);
				MemberDetailActivity.this.finish();
			}
		});
	}

	/**
	 * Public with a single View parameter, the signature a layout onClick handler needs;
	 * ACTION_DIAL opens the dialer with the mobile number filled in, without placing the call.
	 */
	public void onCall(View v) {

		Uri uri = Uri.parse("tel:" + this.mCustomer.getString("mob"));

		Intent it = new Intent(Intent.ACTION_DIAL, uri);

		this.startActivity(it);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

}
