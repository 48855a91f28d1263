/*
 * Main function menu. Each public handler starts one screen: orders, finance, inventory, charges,
 * product base data or the about page. The handlers have the public void method(View) form that a
 * layout's android:onClick attribute needs. No extras are passed to the started activities.
 */
package com.oblanor.sword;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.oblanor.sword.dashboard.QueryChargeActivity;
import com.oblanor.sword.dashboard.QueryFinanceActivity;
import com.oblanor.sword.dashboard.QueryInventMainActivity;
import com.oblanor.sword.dashboard.QueryOrderActivity;
import com.oblanor.sword.product.ProductMainActivity;

public class FunctionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_function);
		this.initBtn();
	}

	
	private void initBtn(){
		
	}
	
    public void onClickOrder(View v){
    	
    	Intent intent = new Intent(this, QueryOrderActivity.class);
    	this.startActivity(intent);
    }

	
    public void onClickFinance(View v){
    	 
    	Intent intent = new Intent(this, QueryFinanceActivity.class);
    	this.startActivity(intent);
    }
    
    public void onClickInvent(View v){
    	 
    	Intent intent = new Intent(this, QueryInventMainActivity.class);
    	this.startActivity(intent);
    }

    public void onClickCharge(View v){
   	 
    	Intent intent = new Intent(this, QueryChargeActivity.class);
    	this.startActivity(intent);
    }
    
    /**
     * Base data is served by the product main screen.
     */
    public void onClickBaseData(View v){
    	 
    	
    	Intent intent = new Intent(this, ProductMainActivity.class);
    	this.startActivity(intent);
    }

    
    public void onClickAbout(View v){
    	Intent intent = new Intent(this, AboutActivity.class);
    	this.startActivity(intent);
    }
	
}
