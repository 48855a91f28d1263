/*
 * Entry screen. onCreate either forwards to FlashActivity on a first start or shows the guide
 * layout, whose two buttons call onDemo and onLogin; each sets the app's demo flag before it moves
 * on.
 */
package com.oblanor.sword;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oblanor.sword.user.LoginActivity;

/**
 * The launcher. On the first start of this version it shows FlashActivity's intro once; then it
 * offers the two ways in: the demo account, or a login.
 */
public class GuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AbladeApp app = AbladeApp.getInstance();
		if (app.mIsFirstStart) {
			// cacheData stores this version, so a later start skips the intro too
			app.mIsFirstStart = false;
			app.cacheData();
			startActivity(new Intent(this, FlashActivity.class));
			// finish removes the launcher, so leaving the intro does not return to it.
			finish();
			return;
		}
		setContentView(R.layout.activity_guide);
		TextView title = (TextView) findViewById(R.id.title);
		// The title follows the build: the shop name in the shop build, the app name otherwise.
		title.setText(AbladeApp.isShopVersion() ? R.string.shop_app_name : R.string.app_name);
	}

	public void onDemo(View v) {
		// Demo mode goes straight to the home tabs, with no login.
		AbladeApp.getInstance().setDemo(true);
		startActivity(new Intent(this, HomeTabActivity.class));
	}

	public void onLogin(View v) {
		// The flag is cleared so that a login after an earlier demo visit runs as a real session.
		AbladeApp.getInstance().setDemo(false);
		startActivity(new Intent(this, LoginActivity.class));
	}
}
