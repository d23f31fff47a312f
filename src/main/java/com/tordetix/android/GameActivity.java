/*
 * Hosts the game on Android. onCreate stores the activity in a static field that other code reads,
 * makes the window full-screen and keeps the screen on. It then has the MIDlet start, which
 * constructs GameMain, so startApp must come before GameMain.inst is set as the content view.
 * onStart and onStop show and hide that canvas. onDestroy stops the game thread only when the
 * activity is really finishing.
 */
package com.tordetix.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.entry.GameMain;

/**
 * The Android host of a game: makes the game's MIDlet, shows GameMain (the Canvas) as the whole
 * content view and starts the game through the MIDlet. The canvas is shown only while the
 * activity is visible (started); leaving for good stops the game loop.
 */
public abstract class GameActivity extends Activity {
	/** The live activity, reached from script code. */
	public static GameActivity DEFAULT_ACTIVITY;

	/** The game's MIDlet (a GameMIDlet subclass). */
	protected abstract GameMIDlet createMIDlet();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DEFAULT_ACTIVITY = this;
		// The title feature has to be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		createMIDlet().startApp();
		setContentView(GameMain.inst);
		GameMain.inst.requestFocus();
	}

	protected void onStart() {
		super.onStart();
		GameMain.inst.setVisibility(View.VISIBLE);
	}

	protected void onStop() {
		GameMain.inst.setVisibility(View.INVISIBLE);
		super.onStop();
	}

	protected void onDestroy() {
		// isFinishing is false when the destroy is for a configuration change, so the game thread
		// keeps running then.
		if (isFinishing()) {
			GameMIDlet.running = false;
			// the loop ends here, so a new start of the activity never runs a second one beside it
			try {
				// join waits at most 2000 ms; an interrupt only cuts the wait short.
				if (GameMIDlet.loop != null)
					GameMIDlet.loop.join(2000);
			} catch (InterruptedException e) {
			}
		}
		super.onDestroy();
	}

	/** The device's phone number, "" when it is not known. */
	public static String getPhoneNumber() {
		String n = null;
		try {
			TelephonyManager tm = (TelephonyManager) DEFAULT_ACTIVITY.getSystemService(Context.TELEPHONY_SERVICE);
			n = tm.getLine1Number();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null number, or any exception from a missing activity, service or permission, yields
		// the empty string, so callers never get null.
		return n == null ? "" : n;
	}
}
