// Stand-in for the Umeng social share library (com.umeng.socialize): sharing does nothing.
package com.umeng.socialize.controller;

import android.content.Context;

public class UMServiceFactory {

	public static UMSocialService getUMSocialService(String name, RequestType type) {
		return new UMSocialService();
	}

	public static void shareTo(Context context, String text, Object image) {
	}
}
