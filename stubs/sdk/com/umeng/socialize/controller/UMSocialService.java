// Stand-in for the Umeng social share library (com.umeng.socialize): holds only its config.
package com.umeng.socialize.controller;

public class UMSocialService {
	private final UMSocialConfig mConfig = new UMSocialConfig();

	UMSocialService() {
	}

	public UMSocialConfig getConfig() {
		return mConfig;
	}
}
