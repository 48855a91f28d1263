/*
 * Info screen that shows version text and a button opening the product website in a browser. The
 * text template depends on the build type, and every "{}" in it is replaced with the ver_no
 * string, e.g. "Version {}" with ver_no "2.1" gives "Version 2.1".
 */
package com.oblanor.sword;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutInfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_info);
		
		int version_info_id = R.string.verinfo;
		
		// The shop build uses its own template.
		if(AbladeApp.isShopVersion()){
			version_info_id = R.string.verinfo_shop;
		}
		String version_info_text = this.getApplicationContext().getString(version_info_id);
		version_info_text = version_info_text.replace("{}", this.getApplicationContext().getString(R.string.ver_no));
		
		TextView versioninfo = (TextView) this.findViewById(R.id.versioninfo);
		versioninfo.setText(version_info_text);
		
		Button link = (Button) this.findViewById(R.id.weblink);
		
		link.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
			    Uri uri = Uri.parse("http://www.vendor.example");
			    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			    AboutInfoActivity.this.startActivity(intent);
			  }
			});
	}
	
	public void onBackClick(View v) {
		this.onBackPressed();
	}
}
