/*
 * Lets the user choose quantity, discount and sale price for one product, then adds it to the
 * cart. onCreate parses the product JSON from the "data" extra. setProductDetail then reads the
 * minimum discount and minimum price, fills the labels and seeds the price field with the list
 * price. After that the pickers and the price focus listener are set up. The discount picker and
 * the price field are kept in step: a new discount rewrites the price from the list price, and
 * leaving the price field rewrites the discount. Buy rejects a price below the minimum with a
 * dialog. Otherwise it builds a CartItem, adds it through AbladeApp, opens OrderEntryActivity and
 * finishes.
 */
package com.oblanor.sword.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.BCEditText;
import com.oblanor.sword.comp.NumberPicker;
import com.oblanor.sword.comp.NumberPickerInterface;
import com.oblanor.sword.model.CartItem;

import java.text.NumberFormat;

public class OrderBuyActivity extends Activity {
	private static String TAG = "OrderBuyActivity";
	
	private NumberPicker mDiscountPicker;
	private NumberPicker mBuyNumPicker;
	/**
	 * Discount as a percentage of the list price, where 100 means full price.
	 */
	private int mDiscountValue = 100;
	private int mBuyNumValue = 1;	
	/**
	 * Lower bound of the discount picker, taken from the product's "low_discount".
	 */
	private int mLowDiscount = 100;
	/**
	 * Minimum sale price from "low_price". Both the buy check and the focus clamp compare against
	 * it.
	 */
	private float mLowPrice = 0;
	/**
	 * List price from "price". It stays 0 when the key is absent, and both derivations start from
	 * it.
	 */
	private float commonPrice = 0;
	
	private BCEditText mSalePrice;
	private JSONObject mProduct;
	private boolean isPriceTooLow = false; 
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = this.getIntent();	
		setContentView(R.layout.activity_buy);		
		String data = intent.getStringExtra("data");	
		mProduct = JSON.parseObject(data);
		
		setProductDetail();

		Button mBuy = (Button) findViewById(R.id.product_buy);
		mBuy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try
				{
					float sale_price = Float.parseFloat(mSalePrice.getText().toString());
					// A price that is not a number is also treated as too low (catch below), so
					// the same dialog appears.
					isPriceTooLow = (sale_price < mLowPrice);					
				}
				catch(NumberFormatException npe){
					isPriceTooLow = true;
				}
				if (isPriceTooLow){
					new AlertDialog.Builder(OrderBuyActivity.this)
					  .setTitle("错误")
					  .setNegativeButton("取消",null)					
					  .setMessage("输入价格低于允许的最低价(" + mLowPrice + ")")
					  .show();				
				}
				else{
					CartItem item = new CartItem();
					
					item.setName(mProduct.getString("name"));
					try
					{
						// The price is parsed again here; it already parsed in the check above, so
						// this catch is not expected to trigger.
						float sale_price = Float.parseFloat(mSalePrice.getText().toString());				
						item.setPrice(sale_price);
					}
					catch(NumberFormatException npe){
						return;
					}
					// The picker gives a float, and the discount is truncated to a whole percent.
					item.setDiscount((int) (mDiscountPicker.getValue()));
					item.setNum(mBuyNumPicker.getValue());
					item.product = mProduct;
					AbladeApp.getInstance().addCartItem(item);		
					Intent intent = new Intent(OrderBuyActivity.this, OrderEntryActivity.class);
					// FLAG_ACTIVITY_NO_HISTORY keeps the entry screen off the back stack once the
					// user leaves it. Finishing this screen means back from the entry screen does
					// not return here either.
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);										
					OrderBuyActivity.this.finish();								
				}
			}
		});
		
		// These run after setProductDetail because the discount picker needs mLowDiscount and
		// commonPrice, and the focus listener uses mSalePrice and mDiscountPicker.
		initBuyNumInput();
		initDiscountInput();
		initSalePrice();
	}
	
	private void setProductDetail(){
		// fastjson's getIntValue and getFloatValue give 0 for a missing key, so a product without
		// "low_price" accepts any price of 0 or more.
		mLowDiscount = mProduct.getIntValue("low_discount");
		mLowPrice = mProduct.getFloatValue("low_price");
	
		TextView brand = (TextView) findViewById(R.id.brand);
		if (mProduct.containsKey("brand"))
			brand.setText(mProduct.getString("brand"));
		TextView mType = (TextView) findViewById(R.id.product_type);
		if (mProduct.containsKey("code"))
			mType.setText(mProduct.getString("code"));
		TextView mName = (TextView) findViewById(R.id.product_name);
		if (mProduct.containsKey("name"))
			mName.setText(mProduct.getString("name"));		
		TextView mColor = (TextView) findViewById(R.id.product_color);
		if (mProduct.containsKey("color"))
			mColor.setText(mProduct.getString("color"));
		TextView mSize = (TextView) findViewById(R.id.product_size);
		if (mProduct.containsKey("spec"))
			mSize.setText(mProduct.getString("spec"));
		
		mSalePrice = (BCEditText)findViewById(R.id.sale_price);
		if(mProduct.containsKey("price")){
			commonPrice = mProduct.getFloatValue("price");
			mSalePrice.setText(Float.toString(commonPrice));
		}
	}
	
	private void initDiscountInput(){
		mDiscountPicker = (NumberPicker) findViewById(R.id.buy_discount);
		// This formatter parses whole numbers only and is handed to the discount picker; the
		// quantity picker gets null instead.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setParseIntegerOnly(true);
		mDiscountPicker.init(mLowDiscount, 100.0f, mDiscountValue, new NumberPickerInterface(){
			public void onValueChange(float old_value, float new_value) {
				mDiscountValue = (int) new_value;
				// The price is truncated to cents. For example, commonPrice 199.99 at 85 gives
				// 199.99*85 = 16999.15, cast to 16999, divided by 100 = 169.99.
				float sale_price = (int)(commonPrice * mDiscountValue)/100.0f;
				mSalePrice.setText("" + sale_price);
			}
		}, nf);	
	}
	
	private void initBuyNumInput(){
		mBuyNumPicker = (NumberPicker) findViewById(R.id.buy_num);
		mBuyNumPicker.init(1.0f, 10000.0f, mBuyNumValue, null, null);
	}
	
	private void initSalePrice(){
		mSalePrice.addOnFocusListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The check runs only when the field loses focus, so typing freely does not fight
				// the user.
				if(!hasFocus){	
					String salePrice = mSalePrice.getText().toString();
					try{
						float price = Float.parseFloat(salePrice);		
						// A price below the minimum is raised to it, both in the field and in the
						// value used for the discount.
						if(price < mLowPrice){
							mSalePrice.setText(Float.toString(mLowPrice));
							price = mLowPrice;
						}
						int discount = 100;
						if(price < commonPrice){
							// The discount is derived back from the price and truncated. For
							// example, 150 against a list price of 200 gives 0.75*100 = 75. A
							// price at or above the list price keeps 100.
							discount = (int)(price/commonPrice*100);
						}
						mDiscountPicker.setText("" + discount);
					}catch(NumberFormatException pe){
						// Text that is not a number is replaced by the list price, and the
						// discount picker is left as it was.
						mSalePrice.setText(Float.toString(commonPrice));
						Log.d(TAG, pe.getMessage());
					}
				}
				
			}			
		});		
	}	

	public void onBackClick(View v) {		
		onBackPressed();
	}
	
	class DateLisenter implements DatePickerDialog.OnDateSetListener{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
			  int dayOfMonth) {			
		}		
	}
}
