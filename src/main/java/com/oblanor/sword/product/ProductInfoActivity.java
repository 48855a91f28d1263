/*
 * Shows one product, passed as a JSON string in the "data" extra, in read-only fields, and lets a
 * system administrator open the update screen for it. onCreate parses the product, sets up the
 * update button and then fills the fields. The button's listener passes the same product on to
 * ProductUpdateActivity.
 */
package com.oblanor.sword.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.R;

public class ProductInfoActivity extends Activity {

	private static String TAG = "ProductInfoActivity";
	private JSONObject product;
	
	private TextView mTp;
	private TextView mBrand;
	private TextView mCode;
	private TextView mName;
	private TextView mSpec;
	private TextView mColor;
	private TextView mPrice;
	private TextView mBuyinPrice;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
   	 	//get object
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        product = JSON.parseObject(data);
        
        setContentView(R.layout.activity_product_info);
        
        initUpdBtn();
        initInfo();
    }
	    
    //=================================================
 	// UI Interface
 	//=================================================
    private void initInfo() {
    	mTp = (TextView)findViewById(R.id.type);
    	// A field whose key is missing keeps the layout's default text.
    	if(product.containsKey("i_type"))
    		mTp.setText(product.getString("i_type"));
    	mBrand = (TextView)findViewById(R.id.brand);
    	if(product.containsKey("brand"))
			mBrand.setText(product.getString("brand"));
    	mCode = (TextView)findViewById(R.id.code);
    	if(product.containsKey("code"))
    		mCode.setText(product.getString("code"));
    	mName = (TextView)findViewById(R.id.name);
    	if(product.containsKey("name"))
			mName.setText(product.getString("name"));
    	mSpec = (TextView)findViewById(R.id.spec);
    	if(product.containsKey("spec"))
    		mSpec.setText(product.getString("spec"));
    	mColor = (TextView)findViewById(R.id.color);
    	if(product.containsKey("color"))
			mColor.setText(product.getString("color"));
    	mPrice = (TextView)findViewById(R.id.sale_price);
    	// Both prices are shown with the ￥ sign in front.
    	if(product.containsKey("price"))
    		mPrice.setText("￥" + product.getString("price"));
    	mBuyinPrice = (TextView)findViewById(R.id.buyin_price);
    	// The else pairs with the inner if. A purchase price that is present is shown to a system
    	// administrator and replaced by * for anyone else; an absent one leaves the field unset.
    	if(product.containsKey("purchase_price"))
    	  if( AbladeApp.getInstance().isSysAdmin() )
    		mBuyinPrice.setText("￥" + product.getString("purchase_price"));
    	else
    		mBuyinPrice.setText("*");
    }
    
    private void initUpdBtn() {
	    Button btn_update = (Button)findViewById(R.id.right_btn);
	    // Non-administrators lose the update button entirely, and GONE also removes its space from
	    // the layout.
	    if(AbladeApp.getInstance().isSysAdmin())
	    	btn_update.setOnClickListener(btnListener);
	    else
	    	btn_update.setVisibility(View.GONE);
    }
    
    /**
     * Created with the activity, before onCreate runs. It reads product at click time and passes
     * it to ProductUpdateActivity as a JSON string in the data extra, the same form this screen
     * accepts.
     */
    View.OnClickListener btnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
        	Intent intent = new Intent(ProductInfoActivity.this,ProductUpdateActivity.class);
        	intent.putExtra("data", product.toJSONString());
			startActivity(intent);
		}
    };
    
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
		super.onBackPressed();
	}
    
    public void onBackClick(View v) {
        onBackPressed();
    }
}
