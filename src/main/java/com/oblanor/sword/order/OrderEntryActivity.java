/*
 * Builds a new order from the app-wide cart (AbladeApp.mCart) plus customer details, then hands
 * off to OrderCommitActivity. The cart list is rebuilt from mCart on every resume, so items added
 * in OrderCreateActivity or changed in CartItemModifyActivity appear on return. Picking a customer
 * in CrmMainActivity fills the name, mobile, address and contacter through onActivityResult. The
 * next button validates the name and mobile, computes a quantity and price summary, and passes it
 * on with the customer data. AnimatinAdapter reads the app's last cart action to animate the
 * affected row, then clears that action and rebuilds the list.
 */
package com.oblanor.sword.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.Constants;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.AlterDialogException;
import com.oblanor.sword.comp.BCEditText;
import com.oblanor.sword.crm.CrmMainActivity;
import com.oblanor.sword.model.CartItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderEntryActivity extends Activity {
	private ListView mListView;
	/**
	 * Each row maps "name", "price" (as text), "num" (prefixed with "x"), "del" and "id" (the cart
	 * item id used for editing and animation matching).
	 */
	private ArrayList<Map<String, String>> mData;
	private SimpleAdapter mAdapter;
	private static String TAG = "OrderEntryActivity";
	private float mItemSum;
	private String mAddress;
	private String mSummary;
	private String mDate = "";
	private Button mBtnNext;
	private Button mBtnAdd;
	private EditText mClient;
	private BCEditText mMobile;
	private BCEditText mContacter;

	/**
	 * Created on the UI thread; the adapter uses it to run its delayed list refresh there.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_entry);

		mData = new ArrayList<Map<String, String>>();
		initCustomer();
		initList();

		AbladeApp.getInstance().setLoadCompany(true);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent() returning the newest intent when the activity is reused.
		setIntent(intent);
		Log.d(TAG, "onNewIntent");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding here rather than in onCreate picks up cart changes made in other screens.
		updateDataSrc();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onBackClick(View v) {
		onBackPressed();
	}

	private void initCustomer() {
		initEditText();
	}

	public void onAddress(View v) {
		Intent intent = new Intent(this, CrmMainActivity.class);
		// The request code is not checked in onActivityResult, so any RESULT_OK reply is read as a
		// customer choice.
		startActivityForResult(intent, 0);
	}

	private void initList() {
		mListView = (ListView) findViewById(R.id.list);

		// The adapter keeps a reference to mData, which is why updateDataSrc clears and refills
		// the same list instead of assigning a new one.
		mAdapter = new AnimatinAdapter(this, mData,
				R.layout.simple_list_item_order_entry, new String[] { "name",
						"price", "num" },	new int[] { R.id.name, R.id.price, R.id.num });
		
		// Adding the header before setAdapter matters on older Android versions, which reject
		// addHeaderView after an adapter is set. This call also assigns mBtnNext, which
		// updateDataSrc uses in onResume.
		initListHeader();
		
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Positions include the header row; getItemAtPosition maps them through the
				// header-wrapping adapter. Only rows that carry an "id" open the edit screen.
				HashMap itemAtPosition = (HashMap) mListView
						.getItemAtPosition(position);
				try {
					String uuid = (String) itemAtPosition.get("id");

					if (uuid != null) {
						Intent intent = new Intent(OrderEntryActivity.this,
								CartItemModifyActivity.class);
						intent.putExtra("id", uuid);

						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		AbladeApp.getInstance().setListViewHeightBasedOnChildren(mListView, 47);
	}

	private void updateDataSrc(){
		// Row data is taken from mCart, so the list always mirrors the cart at the time of the
		// call.
		mData.clear();
		for (CartItem item : AbladeApp.getInstance().mCart) {
			Map<String, String> kv = new HashMap<String, String>();
			kv.put("name", item.getName());
			kv.put("price", "" + item.getPrice());
			kv.put("num", "x" + item.getNum());
			kv.put("del", "false");
			kv.put("id", item.getId());
			mData.add(kv);
		}
		
		mAdapter.notifyDataSetChanged();
		AbladeApp.getInstance().setListViewHeightBasedOnChildren(mListView, 46);
		// Hides the submit button while the cart is empty.
		if( mData.isEmpty() ) {
			mBtnNext.setVisibility(View.INVISIBLE);
		} else {
			mBtnNext.setVisibility(View.VISIBLE);
		}
	}
	
	private void initListHeader() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View btngroup = inflater.inflate(
				R.layout.activity_order_entry_header, null, false);
		
		mBtnAdd = (Button)btngroup.findViewById(R.id.btn_add);
		mListView.addHeaderView(btngroup);
		
		mBtnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderEntryActivity.this,
						OrderCreateActivity.class);
				startActivity(intent);
			}
			
		});
		
		mBtnNext = (Button)findViewById(R.id.btn_submit_order);
		mBtnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The empty check is repeated here as well as in updateDataSrc, which hides this
				// button.
				if (mData.isEmpty()) {
					Toast.makeText(OrderEntryActivity.this, "您没有选择产品!",
							Toast.LENGTH_SHORT).show();
				} else {
					doNext();
				}
			}			
		});
	}
	
	private void doNext() {
		if (valueCheck()) {
			updateSummary();
			Intent intent = new Intent(this, OrderCommitActivity.class);

			intent.putExtra("c_name", mClient.getText().toString());
			intent.putExtra("addr", mAddress);
			intent.putExtra("summary", mSummary);
			intent.putExtra("mob", mMobile.getText().toString());

			startActivity(intent);
		}
	}

	/**
	 * Totals come from mCart, not from the display rows. Adding 0.5 before the int cast rounds
	 * half up for non-negative values: price 2.5 with num 3 gives 7.5, which becomes 750.5, then
	 * 750, then 7.5 in the summary.
	 */
	private void updateSummary() {
		if (mData != null) {
			StringBuffer sb = new StringBuffer();
			mItemSum = 0;
			double totalMoney = 0;
			Log.d(TAG, "update summary");
			for (CartItem item : AbladeApp.getInstance().mCart) {
				mItemSum += item.getNum();
				totalMoney += item.getPrice() * item.getNum();
			}
			int totalCents = (int) (totalMoney * 100 + 0.5);
			totalMoney = totalCents / 100.0;

			// The quantity is rounded to two decimals the same way; for example, nums 1.5 and 2
			// give 3.5.
			int itemSumHundredths = (int) (mItemSum * 100 + 0.5);
			double roundedItemSum = itemSumHundredths / 100.0;
			sb.append("数量:" + roundedItemSum);
			sb.append("\t 总价: ￥" + totalMoney);
			mSummary = sb.toString();
		}
	}

	private void initEditText() {
		mClient = (EditText) findViewById(R.id.order_client_name);
		mMobile = (BCEditText) findViewById(R.id.order_client_mobile);
		mContacter = (BCEditText) findViewById(R.id.contacter);
	}

	/**
	 * Fails on a mobile shorter than 5 characters or an empty name. When both fail, the tip names
	 * only the field checked last, the name. A single dialog is shown either way.
	 */
	private boolean valueCheck() {
		boolean ret = true;
		String tips = "";
		if (mMobile.getText().length() < 5) {
			tips = "手机号码";
			ret = false;
		}

		if (mClient.getText().length() < 1) {
			tips = "姓名";
			ret = false;
		}

		if (!ret) {
			new AlterDialogException(this, "信息不完整, 请补充" + tips);
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "on activity end");
		super.onActivityResult(requestCode, resultCode, data);
		// Only extras present in the reply overwrite fields, so a reply without "addr" keeps the
		// earlier address.
		if (resultCode == RESULT_OK) {

			if (data.hasExtra("mob")) {
				mMobile.setText(data.getStringExtra("mob"));
			}

			if (data.hasExtra("c_name")) {
				mClient.setText(data.getStringExtra("c_name"));
			}

			if (data.hasExtra("addr")) {
				// Set only here, so mAddress stays null until a customer with an address is
				// picked, and null is then passed as "addr".
				mAddress = data.getStringExtra("addr");
			}

			if (data.hasExtra("contacter")) {
				mContacter.setText(data.getStringExtra("contacter"));
			}
		}
	}

	/**
	 * Animates only the row whose id matches the last cart action. Created and updated rows slide
	 * in, a deleted row slides out, and any other action fades in.
	 */
	private class AnimatinAdapter extends SimpleAdapter {

		public AnimatinAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			boolean isShow = false;
			// The fade_in animation is loaded on every call but played only when a matching row is
			// found.
			Animation animation = AnimationUtils.loadAnimation(
					OrderEntryActivity.this, R.anim.fade_in);
			JSONObject operate = AbladeApp.getInstance().getLastCartAction();
			// With no recorded action, rows are returned without animation.
			if (operate.containsKey("action")) {
				@SuppressWarnings("unchecked")
				Map<String, String> kv = (Map<String, String>) getItem(position);
				String id = operate.getString("id");

				if (!kv.get("id").equals(id)) {
					return view;
				}

				isShow = true;

				switch (operate.getInteger("action")) {
				case Constants.CREATE:
					animation = AnimationUtils.loadAnimation(
							OrderEntryActivity.this, R.anim.slide_left_in);
					break;
				case Constants.UPDATE:
					animation = AnimationUtils.loadAnimation(
							OrderEntryActivity.this, R.anim.slide_left_in);
					break;
				// There is no break, but default only breaks, so slide_right_out is kept.
				case Constants.DELETE:
					animation = AnimationUtils.loadAnimation(
							OrderEntryActivity.this, R.anim.slide_right_out);
				default:
					break;
				}
			}

			if (isShow) {
				view.startAnimation(animation);
				// After 300 ms the last action is cleared and the list rebuilt, so the row
				// animates once. Without clearing, every later getView of that row would animate
				// again and schedule yet another refresh.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						AbladeApp.getInstance().clearLastCartAction();
						updateDataSrc();
						mAdapter.notifyDataSetChanged();
					}
				}, 300);
			}

			return view;
		}

	}
}
