/*
 * Lets the user change the quantity and unit price of one cart item, or delete it. onCreate looks
 * up the item by the "id" intent extra through AbladeApp. initData then fills the product labels,
 * records the starting quantity and price, and wires the save and delete buttons. initBuyNumInput
 * sets up the quantity picker. Save posts an update only when the quantity or price differs from
 * the starting values; delete posts a removal after confirmation.
 */
package com.oblanor.sword.order;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.AlterDialog2Btn;
import com.oblanor.sword.comp.BCEditText;
import com.oblanor.sword.comp.NumberPicker;
import com.oblanor.sword.comp.NumberPickerInterface;
import com.oblanor.sword.model.CartItem;

public class CartItemModifyActivity extends Activity {
	private static String TAG = "CartItemModifyActivity";
	private NumberPicker mNumberInput;
	private CartItem mItem;
	private JSONObject mProduct;
	/**
	 * Starting price, kept so the save handler can tell whether anything was edited.
	 */
	private float mOriginPrice;
	private float mCurrentPrice;
	private BCEditText mPriceEdit;
	/**
	 * Starting quantity, compared with the picker value on save in the same way as mOriginPrice.
	 */
	private float mOriginNum;
	private float mBuyNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_modify);
		String id = getIntent().getStringExtra("id");
		try {
			this.mItem = AbladeApp.getInstance().getCartItem(id);
			// When no cart item matches the id, onCreate returns before initData and
			// initBuyNumInput, so the labels and buttons are never bound.
			if (this.mItem == null)
				return;
			this.mProduct = this.mItem.product;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		initData();
		initBuyNumInput();
	}

	private void initData() {
		TextView name = (TextView) findViewById(R.id.order_mod_name);
		TextView code = (TextView) findViewById(R.id.order_mod_code);
		TextView brand = (TextView) findViewById(R.id.order_mod_brand);
		TextView spec = (TextView) findViewById(R.id.order_mod_spec);
		TextView color = (TextView) findViewById(R.id.order_mod_color);
		this.mNumberInput = ((NumberPicker) findViewById(R.id.order_mod_num));
		this.mPriceEdit = ((BCEditText) findViewById(R.id.order_mod_price));
		try {
			if (this.mProduct.containsKey("name"))
				name.setText(this.mProduct.getString("name"));
			if (this.mProduct.containsKey("code"))
				code.setText(this.mProduct.getString("code"));
			if (this.mProduct.containsKey("brand"))
				brand.setText(this.mProduct.getString("brand"));
			if (this.mProduct.containsKey("spec"))
				spec.setText(this.mProduct.getString("spec"));
			if (this.mProduct.containsKey("color")) {
				color.setText(this.mProduct.getString("color"));
			}

			// The originals and the current values start equal; only the save handler and the
			// picker listener move the current values away from them.
			this.mOriginNum = this.mItem.getNum();
			this.mBuyNum = this.mOriginNum;
			this.mCurrentPrice = this.mItem.getPrice();
			this.mOriginPrice = this.mCurrentPrice;

			this.mPriceEdit.setText(this.mCurrentPrice + "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Button modbtn = (Button) findViewById(R.id.order_mod_btn);
		modbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// The price is read from the text field at click time. Text such as "abc"
					// throws NumberFormatException, and the catch below returns without saving or
					// closing.
					CartItemModifyActivity.this.mCurrentPrice = Float
							.parseFloat(CartItemModifyActivity.this.mPriceEdit
									.getText().toString());
					CartItemModifyActivity.this.mBuyNum = CartItemModifyActivity.this.mNumberInput
							.getValue();

					// This is exact float equality, so "12.50" typed over 12.5 parses to the same
					// float and counts as no change.
					if ((CartItemModifyActivity.this.mBuyNum == CartItemModifyActivity.this.mOriginNum)
							&& (CartItemModifyActivity.this.mOriginPrice == CartItemModifyActivity.this.mCurrentPrice)) {
						Log.d(CartItemModifyActivity.TAG, "no modify");
						CartItemModifyActivity.this.onBackPressed();
						return;
					}

					// Both setters run only after the price parsed, so the item never gets a new
					// quantity with a stale price.
					CartItemModifyActivity.this.mItem
							.setNum(CartItemModifyActivity.this.mBuyNum);
					CartItemModifyActivity.this.mItem
							.setPrice(CartItemModifyActivity.this.mCurrentPrice);
				} catch (NumberFormatException pe) {
					return;
				}

				// This is reached only when something changed and the price parsed. A no-op edit
				// leaves earlier through onBackPressed, and a bad price stays on the screen.
				AbladeApp.getInstance().postUpdateCartItem(
						CartItemModifyActivity.this.mItem);
				CartItemModifyActivity.this.finish();
			}
		});
		Button btnDel = (Button) findViewById(R.id.right_btn);
		btnDel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The removal happens only in onOk, that is, after the user confirms.
				new AlterDialog2Btn(CartItemModifyActivity.this, null, null,
						"删除当前产品?") {
					public void onOk() {
						AbladeApp.getInstance().postRemoveCartItem(
								mItem.getId());
						CartItemModifyActivity.this.finish();
					}
				};
			}
		});
	}

	private void initBuyNumInput() {
		// The picker allows 1 to 100000 and starts at the stored quantity. This needs initData to
		// have run first, because mNumberInput and mOriginNum are set there.
		this.mNumberInput.init(1.0F, 100000.0F, this.mOriginNum,
				new NumberPickerInterface() {
					public void onValueChange(float old_value, float new_value) {
						// This keeps mBuyNum current while the picker moves, but the save handler
						// re-reads getValue anyway.
						CartItemModifyActivity.this.mBuyNum = new_value;
					}
				}, null);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onBackClick(View v) {
		onBackPressed();
	}
}
