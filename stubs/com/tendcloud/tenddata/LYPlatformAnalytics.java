package com.tendcloud.tenddata;

import android.content.Context;

import java.util.Vector;

/**
 * Stand-in for the analytics service the login SDK reports to: it keeps every
 * call it gets in CALLS ("init:<analyticsAppId>:<appId>:<appKey>",
 * "login:<account>", "register:<account>") and sends nothing anywhere.
 */
public class LYPlatformAnalytics {
	public static final Vector CALLS = new Vector();

	public static void init(Context context, String analyticsAppId, String appId, String appKey) {
		CALLS.addElement("init:" + analyticsAppId + ":" + appId + ":" + appKey);
	}

	public static void onUserLogin(String account) {
		CALLS.addElement("login:" + account);
	}

	public static void onUserRegister(String account) {
		CALLS.addElement("register:" + account);
	}
}
