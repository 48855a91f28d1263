/*
 * About screen whose buttons share the app, open the info page, rate the app in a market, dial a
 * support number and open UMeng feedback. onCreate sets up a UMeng social controller with a Sina
 * SSO handler. onActivityResult then passes that handler the result of its sign-in activity.
 */
package com.oblanor.sword;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.oblanor.sword.comp.AlterDialog2Btn;
import com.umeng.fb.FeedbackAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;

import java.util.List;

public class AboutActivity extends Activity {
    /**
     * A field rather than a local because the dialog's onOk reads it later, after onRate has
     * returned.
     */
    String rate_url;

	UMSocialService mController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		mController = UMServiceFactory.getUMSocialService("weibo", RequestType.SOCIAL);
		mController.getConfig().setSinaSsoHandler(new SinaSsoHandler());
	}
	
	public void onBackClick(View v){
		this.onBackPressed();
	}
	
	public void onShare(View v){
		UMServiceFactory.shareTo(AboutActivity.this, "推荐一个好工具， 示例进销存, http://www.vendor.example", null);
	}
	
	public void onInfo(View v){
		Intent intent = new Intent(this, AboutInfoActivity.class);
		this.startActivity(intent);
	}
	
	
	public void onRate(View v){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		rate_url = Constants.rate_url;
		
		// The market link carries the package name and a version code resource. The shop build
		// swaps in its own code and its own fallback page.
		String url = "market://details?id=" + this.getPackageName() + "&vcode=" + this.getResources().getString(R.string.ver_code);
		if(AbladeApp.isShopVersion()){
			url = "market://details?id=" + this.getPackageName() + "&vcode=" + this.getResources().getString(R.string.shop_ver_code);
			this.rate_url = "http://apk.hiapk.com/html/2013/08/1709718.html";
		}
		
		intent.setData(Uri.parse(url));
		// MATCH_DEFAULT_ONLY lists only activities able to take this implicit intent, so an empty
		// list means no installed app can open the market link.
		List<ResolveInfo> resolveInfo = this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if(resolveInfo.isEmpty()) {
			// no market app installed: offer to rate in the browser
			new AlterDialog2Btn(this, null, null, "您没有安装任何市场， 通过浏览器进行评价?"){	
				@Override
				public void onOk() {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(AboutActivity.this.rate_url));
		            AboutActivity.this.startActivity(intent);
				}
			};
		}
		else{
			this.startActivity(intent);
		}
		
	}
	
	public void onCall(View v){

		Uri uri = Uri.parse("tel:400-0000-000");
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
		Intent it  = new Intent( Intent.ACTION_DIAL, uri);
		this.startActivity(it);
		
	}

	public void onFeedBack(View v){
		FeedbackAgent agent = new FeedbackAgent(this); 		    
		agent.startFeedbackActivity();
}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMSsoHandler sinaSsoHandler = mController.getConfig().getSinaSsoHandler();
		// Only results with this one request code go to the Sina handler; all others are left to
		// the superclass.
		if (sinaSsoHandler != null && requestCode == 64132) {
			  sinaSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			 }		
	}
}
