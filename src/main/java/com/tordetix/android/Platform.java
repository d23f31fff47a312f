/*
 * Reads the OpenGL ES version through the ActivityManager of GameActivity.DEFAULT_ACTIVITY, so an
 * activity must already have been created.
 */
package com.tordetix.android;

import android.app.ActivityManager;
import android.content.Context;

/** Facts about the device the game runs on. */
public class Platform {
	/** The OpenGL ES version the device supports, e.g. "2.0". */
	public static String getGLVersion() {
		ActivityManager am = (ActivityManager) GameActivity.DEFAULT_ACTIVITY.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getDeviceConfigurationInfo().getGlEsVersion();
	}
}
