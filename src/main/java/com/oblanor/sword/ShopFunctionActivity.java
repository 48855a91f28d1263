/*
 * Shows the shop function menu and opens one screen per button: orders, finance, inventory,
 * visitors, customers, new member and about. The sale role gets a separate layout whose title is
 * set to the shop app name; other roles use the standard layout.
 */
package com.oblanor.sword;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oblanor.sword.dashboard.QueryFinanceActivity;
import com.oblanor.sword.dashboard.QueryInventMainActivity;
import com.oblanor.sword.dashboard.ShopQueryOrderActivity;
import com.oblanor.sword.shop.AddMemberActivity;
import com.oblanor.sword.shop.ShopCrmMain;
import com.oblanor.sword.shop.VisitorMainActivity;

public class ShopFunctionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AbladeApp mApp=AbladeApp.getInstance();
		if(mApp.isSaleRole()){
			setContentView(R.layout.activity_shop_function_forsale);
			TextView tv_title=(TextView)findViewById(R.id.function_page_title);
			tv_title.setText(this.getApplication().getResources().getString(R.string.shop_app_name));
		}else {
			setContentView(R.layout.activity_shop_function);
		}
		
	}
	/**
	 * Each handler is public with a single View parameter, the form a layout onClick attribute
	 * calls by name; each starts one activity and leaves this one running beneath it.
	 */
	public void onClickOrder(View v) {
		Intent intent = new Intent(this, ShopQueryOrderActivity.class);
		startActivity(intent);
	}
	
	public void onClickFinance(View v) {
		Intent intent = new Intent(this, QueryFinanceActivity.class);
		startActivity(intent);
	}
	
	public void onClickInvent(View v) {
		Intent intent = new Intent(this, QueryInventMainActivity.class);
		startActivity(intent);
	}
	
	public void onClickCharge(View v) {
		Intent intent = new Intent(this, VisitorMainActivity.class);
		startActivity(intent);
	}
	
	public void onClickBaseData(View v) {
		Intent intent = new Intent(this, ShopCrmMain.class);
		startActivity(intent);
	}
	
	
	public void onClickNewUser(View v) {
		Intent intent = new Intent(this, AddMemberActivity.class);
		startActivity(intent);
	}
	
	public void onClickAbout(View v) {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}
}
