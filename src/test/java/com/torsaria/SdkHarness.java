/*
 * Before each test, startSdk nulls the listed SDK statics by reflection, closes the pay singleton
 * and clears recorded analytics calls. It then starts the login API server on a free port and
 * writes the manifest metadata. It grants permissions and empties and mounts a fixed
 * external-storage folder. Only after all of that does it build the host Activity and
 * TorsariaConnect. The view helpers read every window root from WindowManagerGlobal, so dialogs
 * and float windows are searched too. Clicks and waits idle the main looper so posted work runs
 * before the next assertion.
 */
package com.torsaria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tendcloud.tenddata.LYPlatformAnalytics;
import com.torsaria.base.TorsariaConnect;
import com.torsaria.login.LoginResultListener;
import com.torsaria.login.codec.FileStorage;
import com.torsaria.login.dialog.LoginActivity;
import com.torsaria.pay.PayConnect;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import launcher.Host;

import standin.LoginApiServer;

/**
 * Shared set-up for the SDK tests: the login API stand-in on a free local port
 * (LOGIN_API_HOST points at it), a host Activity that initialises the SDK as an
 * integrating app does, and helpers that find, tap and fill views in every
 * window (activity, dialogs, popups, float windows).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkHarness {
	/**
	 * Entries are "class#field" relative to com.torsaria; each static is reset to null so
	 * singletons and listeners from an earlier test never carry over.
	 */
	private static final String[] STATICS = { "base.TorsariaConnect#instance", "login.UserConnect#instance",
			"login.UserConnect#channelId", "login.codec.InputValidator#instance", "login.dialog.LoginActivity#lastDialog",
			"login.dialog.LoginActivity#resultListener", "login.ui.LoginFloatWindow#floatHelper",
			"login.ui.LoginFloatWindow#listener", "login.ui.FloatWindow#instance", "login.ui.FloatingButton#instance" };

	/** External storage: one fixed folder (the SDK keeps paths under it in statics), emptied per test. */
	protected File sd;
	protected LoginApiServer api;
	protected Application app;
	protected Activity host;
	protected TorsariaConnect connect;
	/** LoginResultListener answers, "code,name,id,session". */
	protected final Vector results = new Vector();
	/**
	 * Appends one "code,name,id,session" string for each result the SDK reports.
	 */
	protected final LoginResultListener listener = (c, name, id, session) -> results.add(c + "," + name + "," + id + "," + session);

	@Before
	public void startSdk() throws Exception {
		for (String s : STATICS) {
			// Splits at '#', loads the class and opens the private field; set(null, …) works
			// because every entry is static.
			Field f = Class.forName("com.torsaria." + s.substring(0, s.indexOf('#'))).getDeclaredField(s.substring(s.indexOf('#') + 1));
			f.setAccessible(true);
			f.set(null, null);
		}
		PayConnect.getInstance(null).close();
		LYPlatformAnalytics.CALLS.clear();
		api = LoginApiServer.start(0, null);
		app = RuntimeEnvironment.getApplication();
		setMetaData("LOGIN_API_HOST", "http://127.0.0.1:" + api.getPort());
		// these apps pass their channel in code, none in the manifest
		setMetaData("APP_PID", null);
		Host.wifi();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// One fixed folder under the working directory, emptied rather than replaced, because the
		// SDK keeps paths under it.
		sd = new File("target/sdcard").getAbsoluteFile();
		sd.mkdirs();
		clear(sd);
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup() takes the Activity through create, start and resume before the SDK is given it.
		host = Robolectric.buildActivity(Activity.class).setup().get();
		connect = TorsariaConnect.getInstance("app1", "chan1", host);
	}

	/**
	 * Depth-first: a directory is emptied before its own delete, since deleting a non-empty
	 * directory fails. The folder passed in is kept.
	 */
	private static void clear(File dir) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				clear(f);
			}
			f.delete();
		}
	}

	@After
	public void stopApi() {
		api.stop();
	}

	/**
	 * Writes both the package manager's package info and the application's live ApplicationInfo,
	 * when it has a Bundle, so either lookup sees the value.
	 */
	protected void setMetaData(String name, String value) {
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		if (info.applicationInfo.metaData == null) {
			info.applicationInfo.metaData = new Bundle();
		}
		info.applicationInfo.metaData.putString(name, value);
		if (app.getApplicationInfo().metaData != null) {
			app.getApplicationInfo().metaData.putString(name, value);
		}
	}

	/** Logs in through TorsariaConnect and starts the LoginActivity it asks for. */
	protected LoginActivity login() {
		connect.login(host, listener);
		// login is expected to have started LoginActivity, and that same intent builds it here.
		Intent intent = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	/** Runs the main looper (and lets background tasks run) until cond holds; fails after 15 s. */
	protected void waitFor(String what, BooleanSupplier cond) {
		// Each round idles the looper for 50 ms and also sleeps 20 ms of real time, so background
		// threads can finish. The final idle runs whatever the satisfying step posted.
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every shown view of every window, topmost window first. */
	public static List<View> views() {
		ArrayList<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
		List<View> all = new ArrayList<View>();
		// Roots are walked from last to first, which the callers treat as topmost first.
		for (int i = roots.size() - 1; i >= 0; i--) {
			collect(roots.get(i), all);
		}
		return all;
	}

	static void collect(View v, List<View> all) {
		// A hidden or gone view is skipped along with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		all.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), all);
			}
		}
	}

	/** The topmost shown TextView (Button, EditText) showing text (spaces aside), or null. */
	protected static TextView text(String text) {
		for (View v : views()) {
			// Spaces are stripped only from the view's text, not from the argument.
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString().replace(" ", ""))) {
				return (TextView) v;
			}
		}
		return null;
	}

	/** Clicks the view showing text, or the nearest ancestor that listens for clicks. */
	protected static void tap(String text) {
		View v = text(text);
		if (v == null) {
			throw new AssertionError("no view shows " + text);
		}
		// Climbs until a view has a click listener; it stops at the top view, whose parent is not
		// a View.
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		click(v);
	}

	protected static void click(View v) {
		v.performClick();
		// Idling runs whatever the click posted before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The n-th shown ImageView in the topmost windows that listens for clicks (or whose holder does). */
	protected static View icon(int n) {
		for (View v : views()) {
			// An ImageView with no listener of its own counts through its parent.
			View h = v.getParent() instanceof View && !v.hasOnClickListeners() ? (View) v.getParent() : v;
			// n-- only counts ImageViews that have a listener, so n = 0 returns the first such
			// icon.
			if (v instanceof ImageView && h.hasOnClickListeners() && n-- == 0) {
				return h;
			}
		}
		throw new AssertionError("no icon");
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Registers name on the API stand-in and saves it on the device as the SDK does. */
	protected void account(String name, String pwd) throws Exception {
		// POSTs the form to /interface/regist and takes the digits of "id" from the JSON; if the
		// pattern doesn't match, replaceAll leaves the whole body.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + api.getPort() + "/interface/regist").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("username=" + name + "&password=" + pwd).getBytes());
		String id = new String(c.getInputStream().readAllBytes()).replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
		// Saves "name,pwd,id" under /TorsaRiaLogin, where the login screens read saved accounts.
		new FileStorage(host).writeData(name + "," + pwd + "," + id, name, "/TorsaRiaLogin", true);
	}

	protected SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE.
		return host.getSharedPreferences("com.torsaria.login", 0);
	}

	/** The n-th shown EditText of the topmost windows. */
	protected static EditText field(int n) {
		for (View v : views()) {
			// Counts only EditTexts, in the same top-window-first order as views().
			if (v instanceof EditText && n-- == 0) {
				return (EditText) v;
			}
		}
		throw new AssertionError("no field " + n);
	}

	protected File appFile(String name) {
		// The name given is stored with a "wp_" prefix in the app's files directory.
		return new File(app.getFilesDir(), "wp_" + name);
	}
}
