/*
 * Collects a new product's fields from a form, posts them to the server and, on success, caches
 * the returned product and goes back to the product main screen. onCreateProduct builds and sends
 * the request, then shows a progress dialog. The outcome arrives through resultHandler,
 * errorHandler or faultHandler, and each of them dismisses that dialog. Type and brand can be
 * typed in or picked from lists held by AbladeApp. While the dialog is up, Back only dismisses it.
 */
package com.oblanor.sword.product;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.Constants;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.BCEditText;

import java.util.List;

public class ProductAddActivity extends Activity implements BCHttpResultInterface {
	private static String TAG = "ProductAddActivity";

	/**
	 * Non-null only from waiting() until hideWaiting() succeeds; onBackPressed tests it to decide
	 * what Back does.
	 */
	protected ProgressDialog mDialog;
	private PopupWindow popupWindow;
	
	private EditText mTp;
	private EditText mBrand;
	
	private BCEditText mCode;
	private BCEditText mName;
	private BCEditText mPrice;
	private BCEditText mBuyinPrice;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_add);
        
        initInfo();
    }
    
    //=================================================
 	// UI Interface
 	//=================================================
    private void initInfo() {
    	mTp = (EditText)findViewById(R.id.type);
    	mBrand = (EditText)findViewById(R.id.brand);
    	
    	mCode = (BCEditText)findViewById(R.id.code);
    	mName = (BCEditText)findViewById(R.id.name);
    	mPrice = (BCEditText)findViewById(R.id.sale_price);
    	mBuyinPrice = (BCEditText)findViewById(R.id.buyin_price);
    }
    
	protected final void waiting() {
		Log.d(TAG, "showWaiting");
		mDialog = ProgressDialog.show(this, "", Constants.loading, true);
	}
	
	/**
	 * Errors from dismissing are logged, not thrown. mDialog is cleared only after a successful
	 * dismiss, so a failed dismiss leaves it set.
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
    
    //=================================================
 	// Base Interface
 	//=================================================
    @Override
    public void onBackPressed() {
		// With the dialog open, Back dismisses it and stays on this screen. The request already
		// sent is not cancelled here.
		if (mDialog != null) {
			hideWaiting();
		} else {
			super.onBackPressed();
		}
	}

    public void onBackClick(View v) {
        onBackPressed();
    }
	
	//=================================================
 	// Proc Interface
 	//=================================================
    private void onAddOk(JSONObject st) {
    	// The server's reply is stored under the products cache key, which the category screen
    	// reads to build its list.
    	AbladeApp.getInstance().mCacheManager.addObj("products", st);
    	
 		//switch
        Intent it = new Intent(this, ProductMainActivity.class);	
 		// CLEAR_TOP returns to an existing ProductMainActivity in the back stack and drops the
 		// screens above it; finish() also removes this screen.
 		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//clear history
 		startActivity(it);
 		finish();//finish current activity	
 	}
	
	//=================================================
 	// Server Interface
 	//=================================================
	@Override
	public void resultHandler(JSON result) {
    	Log.d(TAG, result.toJSONString());
			
		hideWaiting();
		// Expects the reply to be the created product as a JSON object.
		onAddOk((JSONObject) result);
	}

	@Override
	public void errorHandler(String errorMsg) {
		// Errors and faults only close the dialog. The form keeps its contents, so the user can
		// submit again.
		hideWaiting();
	}

	@Override
	public void faultHandler(String faultMsg) {
		hideWaiting();
	}

	public void onCreateProduct(View v) {
		try {
			//get data
			JSONObject product = new JSONObject();
			product.put("price", mPrice.getText().toString());
			product.put("cid", AbladeApp.getInstance().getCurrentCid());
			product.put("purchase_price", mBuyinPrice.getText().toString());
			product.put("name", mName.getText().toString());
			product.put("code", mCode.getText().toString());
			product.put("i_type", mTp.getText().toString());
			product.put("brand", mBrand.getText().toString());
			
	        //ready for reply
    		BCHttpService svc = new BCHttpService("/base/product.json", BCHttpService.HttpRequestType.POST);
        	// The product is nested under HdProduct in the object returned by getAppid(), and that
        	// object forms the rest of the request body.
        	JSONObject body = AbladeApp.getInstance().getAppid();
        	body.put("HdProduct", product);
        	
        	svc.setCallback(this);
        	svc.send(body);

        	// The dialog appears only after send() returns. Any exception above is only printed,
        	// and no dialog is shown.
        	waiting();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    //=================================================
 	// popup window Interface
 	//=================================================
	private void dismissPopupWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

    public void onProdcutType(View v) {
    	List<String> types = AbladeApp.getInstance().mProductTypes;
    	// An empty list gives a dialog with no items.
    	final CharSequence[] array = types.toArray(new String[types.size()]);
    	
    	AlertDialog dialog = new AlertDialog.Builder(this)
    	.setTitle("请选择产品类型")
		.setItems(array,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// which is the tapped index into array, so the chosen type replaces
						// whatever was typed in the field.
						mTp.setText(array[which]);
					}

		}).create();
    	
    	dialog.show();
    }
    
    public void onProdcutBrand(View v) {
    	List<String> brands = AbladeApp.getInstance().mProductBrands;
    	// Works like onProdcutType, but fills the brand field from AbladeApp's brand list.
    	final CharSequence[] array = brands.toArray(new String[brands.size()]);
    	
    	AlertDialog dialog = new AlertDialog.Builder(this)
    	.setTitle("请选择产品品牌")
		.setItems(array,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						mBrand.setText(array[which]);
					}

		}).create();
    	
    	dialog.show();
    }
}
