/*
 * Drives LoginActivity against a local API server: first-launch device check and
 * auto-registration, auto-login from saved accounts, import of a legacy SQLite store, password
 * login outcomes, dialog field checks, registration and customer service. Each login reports one
 * comma-separated string to the shared results list, starting with 0 for success or reading 1,,,
 * on failure. Server answers arrive asynchronously, so tests poll with waitFor instead of
 * asserting right away.
 */
package com.torsaria.login.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.tendcloud.tenddata.LYPlatformAnalytics;
import com.torsaria.SdkHarness;
import com.torsaria.login.codec.FileStorage;
import com.torsaria.login.codec.LoadingView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends SdkHarness {
	/**
	 * With auto-login off, the dialog appears instead of a saved account logging in on its own.
	 */
	private void autoLoginOff() {
		connect.setAutoLogin(host, false);
	}

	@Test
	public void firstLaunchChecksDeviceAutoRegistersAndLogsIn() throws Exception {
		// another device registered first: this one is still new to the server
		HttpURLConnection other = (HttpURLConnection) new URL("http://127.0.0.1:" + api.getPort() + "/interface/auto").openConnection();
		other.setDoOutput(true);
		other.getOutputStream().write("imsi=352666042570590".getBytes());
		other.getInputStream().close();
		shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460011234567890");
		LoginActivity la = login();
		waitFor("login result", () -> results.size() > 0);
		// The result splits into code, account name and user id; the account's file must exist and
		// its stored id must equal the reported one.
		String[] r = ((String) results.get(0)).split(",");
		assertEquals("0", r[0]);
		assertTrue(appFile(r[1]).exists());
		assertEquals(r[2], new FileStorage(host).readUserId(r[1]));
		assertTrue(LYPlatformAnalytics.CALLS.contains("login:" + r[1]));
		waitFor("finish", la::isFinishing);

		// the server knows this device now: without saved accounts it gets the login dialog
		new FileStorage(host).deleteData(r[1]);
		login();
		waitFor("login dialog", () -> text("登录") != null);
		assertEquals(1, results.size());
	}

	@Test
	public void savedAccountLogsInAutomaticallyToSkipClassAndSuspendedLoginUsesFloatAccount() throws Exception {
		account("alice1", "secret1");
		account("bob111", "secret2");
		prefs().edit().putString("last_login_username", "alice1").commit();
		// With auto-login on and a last-used name, that account logs in without a dialog, and the
		// next activity started is the configured skip class.
		connect.setAutoLogin(host, true);
		connect.setSkipClassName(host, "android.app.Activity");
		LoginActivity la = login();
		waitFor("auto login", () -> results.size() == 1);
		assertTrue(((String) results.get(0)).startsWith("0,alice1,"));
		assertEquals("android.app.Activity", shadowOf(la).getNextStartedActivity().getComponent().getClassName());

		// isSuspend together with the login_10.8 name and password makes the next launch log in
		// with those credentials instead of the last-used account.
		prefs().edit().putBoolean("isSuspend", true).putString("login_10.8_name", "bob111").putString("login_10.8_pwd", "secret2").commit();
		login();
		waitFor("suspended login", () -> results.size() == 2);
		assertTrue(((String) results.get(1)).startsWith("0,bob111,"));
	}

	@Test
	public void legacyDatabaseIsImportedAndShownInTheDialog() {
		// A database with a user_table at this path is read on launch, and its rows are saved
		// through FileStorage. The file is then removed, and the imported account fills both
		// dialog fields.
		File file = new File(sd, "LoginHelper/LoginInfo/WanPuloginInfo.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("create table user_table (username text, password text, user_id text)");
		db.execSQL("insert into user_table values ('olduser1', 'oldpass1', '42')");
		db.close();
		autoLoginOff();
		login();
		assertFalse(file.exists());
		assertEquals("oldpass1", new FileStorage(host).readPassword("olduser1"));
		assertEquals("olduser1", field(0).getText().toString());
		assertEquals("oldpass1", field(1).getText().toString());
	}

	@Test
	public void passwordLoginReportsSuccessWrongPasswordAndNoNetwork() throws Exception {
		account("carol1", "secret3");
		autoLoginOff();
		LoginActivity la = login();
		// A wrong password gives 1,,, and the dialog shows again, so a second attempt runs in the
		// same activity.
		field(1).setText("wrong99");
		tap("登录");
		waitFor("failure", () -> results.size() == 1);
		assertEquals("1,,,", results.get(0));
		waitFor("dialog again", () -> text("登录") != null);

		field(1).setText("secret3");
		tap("登录");
		waitFor("success", () -> results.size() == 2);
		assertTrue(((String) results.get(1)).matches("0,carol1,\\d+,\\w+"));
		// Success stores the name as last_login_username and then finishes the activity.
		assertEquals("carol1", prefs().getString("last_login_username", ""));
		waitFor("finish", la::isFinishing);

		// With no active network, tapping login reports the same 1,,, as a wrong password.
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		login();
		tap("登录");
		waitFor("no network", () -> results.size() == 3);
		assertEquals("1,,,", results.get(2));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void loadingViewDrawsItsFrameOverTheBackgroundAndRestarts() {
		LoadingView v = new LoadingView(host);
		v.layout(0, 0, 200, 200);
		v.showSuccess();
		// Reading the pixel before stopTimer shows the view as showSuccess left it; stopping,
		// restarting and stopping again must not throw.
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// drawn before the timer's first tick reaches the view
		v.draw(new Canvas(b));
		// frame b1 (red) on top of the solid success background
		assertEquals(0xFFE53935, b.getPixel(100, 100));
		v.stopTimer();
		v.startTimer();
		v.stopTimer();
	}

	@Test
	public void dialogChecksFieldsListsAndDeletesAccounts() throws Exception {
		account("dave11", "secret4");
		account("erin11", "secret5");
		prefs().edit().putString("last_login_username", "dave11").commit();
		autoLoginOff();
		login();
		// Each row holds a name, a password and the toast expected on tapping login. The rows are
		// an empty name, an empty password, a name under 6 characters, a name with a space, a
		// password under 6 characters and a password with a non-alphanumeric character, each
		// breaking one rule.
		String[][] cases = { { "", "x", "请选择账号" }, { "dave11", "", "请输入密码" }, { "abc", "secret", "账号长度至少6位，请重新输入！" },
				{ "abc def", "secret", "账号中包含特殊字符，请重新输入" }, { "dave11", "12345", "密码长度至少6位，请重新输入！" },
				{ "dave11", "abc!def", "密码只能为数字或字母，请重新输入" } };
		for (String[] c : cases) {
			field(0).setText(c[0]);
			field(1).setText(c[1]);
			tap("登录");
			assertEquals(c[2], toast());
		}
		// Changing the name clears the password field, which still held the last row's password.
		field(0).setText("dave11");
		assertEquals("", field(1).getText().toString());

		// The first icon opens the saved-account list; picking an entry fills both fields with
		// that account's stored values.
		click(icon(0));
		tap("erin11");
		assertEquals("erin11", field(0).getText().toString());
		assertEquals("secret5", field(1).getText().toString());

		// Clicking the icon twice and confirming the prompt removes the selected account's file.
		click(icon(0));
		click(icon(0));
		tap("确定");
		assertFalse(appFile("erin11").exists());
	}

	@Test
	public void registerDialogChecksNameRegistersThenLogsIn() throws Exception {
		account("frank1", "secret6");
		autoLoginOff();
		login();
		tap("注册");
		field(0).setText("frank1");
		long t = SystemClock.uptimeMillis();
		// Touching the password field starts the name-availability check for the name typed so
		// far; a taken name and a free one each get their own toast.
		field(1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		waitFor("name taken", () -> "账号已存在，请重新输入".equals(toast()));
		field(0).setText("grace1");
		field(1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		waitFor("name free", () -> "账号未被注册，可以使用".equals(toast()));
		field(1).setText("secret7");
		// Submitting registers the account, saves its password locally and logs a register
		// analytics call. The dialog then returns to login, where the new account signs in.
		tap("提交");
		waitFor("registered", () -> "恭喜您，账号注册成功！".equals(toast()));
		assertEquals("secret7", new FileStorage(host).readPassword("grace1"));
		assertTrue(LYPlatformAnalytics.CALLS.contains("register:grace1"));

		waitFor("login dialog", () -> text("登录") != null);
		field(0).setText("grace1");
		field(1).setText("secret7");
		tap("登录");
		waitFor("login", () -> results.size() == 1);
		assertTrue(((String) results.get(0)).startsWith("0,grace1,"));
	}

	@Test
	public void customerServiceOpensFromTheDialogAndBackReturns() throws Exception {
		account("henry1", "secret8");
		autoLoginOff();
		login();
		click(icon(0));
		assertNotNull(text("联系客服"));
		boolean web = false;
		// The first icon in this dialog leads to customer service, which holds a WebView. A back
		// key down and up returns to the login dialog.
		for (android.view.View v : views()) {
			web |= v instanceof WebView;
		}
		assertTrue(web);
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitFor("login dialog", () -> text("登录") != null && text("联系客服") == null);
	}

	@Test
	@Config(qualifiers = "land")
	public void customerServiceCardIsHalfTheScreenWide() throws Exception {
		account("ivan11", "secret9");
		autoLoginOff();
		login();
		click(icon(0));
		View card = null;
		for (View v : views())
			if (v instanceof WebView)
				card = (View) v.getParent();
		final View c = card;
		// Once laid out in landscape, the WebView's parent card must be exactly half the display
		// width.
		waitFor("laid out", () -> c.getWidth() > 0);
		assertEquals(host.getWindowManager().getDefaultDisplay().getWidth() / 2, c.getWidth());
	}
}
