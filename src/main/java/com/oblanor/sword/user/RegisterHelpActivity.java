/*
 * Shows a static help page opened from RegisterActivity; onBackClick runs the default back action
 * to return there.
 */
package com.oblanor.sword.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.oblanor.sword.R;

public class RegisterHelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_reg_help);
	}

	public void onBackClick(View v) {
		super.onBackPressed();
	}
}
