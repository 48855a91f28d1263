// Stand-in for the Umeng update library (com.umeng.update): no update is ever looked up or offered.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void update(Context context) {
	}

	/**
	 * The flag is dropped here, while in Umeng it limits update checks to Wi-Fi.
	 */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}
}
