/*
 * Screen that only inflates the activity_order_out_recorder layout; it reads no extras and makes
 * no requests.
 */
package com.oblanor.sword.order;

import android.app.Activity;
import android.os.Bundle;

import com.oblanor.sword.R;

public class OrderOutRecordActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_out_recorder);
	}

}
