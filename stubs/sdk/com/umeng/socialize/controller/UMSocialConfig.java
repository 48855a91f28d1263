// Stand-in for the Umeng social share library (com.umeng.socialize): what getConfig() returns;
// it keeps the sign-in handler set on it.
package com.umeng.socialize.controller;

public class UMSocialConfig {
	private UMSsoHandler mSinaSsoHandler;

	public void setSinaSsoHandler(UMSsoHandler handler) {
		mSinaSsoHandler = handler;
	}

	public UMSsoHandler getSinaSsoHandler() {
		return mSinaSsoHandler;
	}
}
