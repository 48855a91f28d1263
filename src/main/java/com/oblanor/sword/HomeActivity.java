/*
 * Plain screen with two handlers that start OrderEntryActivity and AboutActivity; it keeps no
 * state and reads no result back.
 */
package com.oblanor.sword;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.oblanor.sword.order.OrderEntryActivity;

/**
 * Home tab of the delivery build: starts the entry of a new order, and opens the about page.
 */
public class HomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delivery_home);
	}

	public void onOrder(View v) {
		startActivity(new Intent(this, OrderEntryActivity.class));
	}

	public void onAbout(View v) {
		startActivity(new Intent(this, AboutActivity.class));
	}
}
