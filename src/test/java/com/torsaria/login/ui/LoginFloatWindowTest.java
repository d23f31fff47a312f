/*
 * Tests the floating ball and the panel it expands into after a login: toggling auto-login,
 * switching accounts, logging in or registering from the panel, changing the password and opening
 * customer service. Each test builds the logged-in state by hand and taps the ball. For actions
 * that hand over to LoginActivity, the test then runs the intent the host recorded.
 */
package com.torsaria.login.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;

import com.torsaria.SdkHarness;
import com.torsaria.login.UserConnect;
import com.torsaria.login.codec.FileStorage;
import com.torsaria.login.dialog.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginFloatWindowTest extends SdkHarness {
	/**
	 * Counts calls to the switch-account callback passed to connect.change.
	 */
	private int switches;

	/** The state a login leaves (listener, prefs), then the app's close/open of the float window: the ball shows. */
	private void loggedInAndExpanded(String name, String pwd) throws Exception {
		account(name, pwd);
		LoginActivity.setLoginResultListener(listener);
		prefs().edit().putString("last_login_username", name).putString("last_login_password", pwd).putString("floatWindow", "loginSucc").commit();
		// Closing and reopening the float window puts the ball window up with the state set above.
		connect.change(host, () -> switches++);
		connect.closeFloatWindow(host);
		connect.OpenFloatWindow(host);
		View ball = window(FloatingButton.class);
		assertNotNull(ball);
		long t = SystemClock.uptimeMillis();
		// The loop sends DOWN then UP (action codes 0 and 1) 5 px inside the ball, so it counts as
		// a tap. offsetLocation turns the screen point into the ball window's own coordinates.
		for (int action = MotionEvent.ACTION_DOWN; action <= MotionEvent.ACTION_UP; action++) {
			MotionEvent e = MotionEvent.obtain(t, t, action, FloatingButton.layoutParams.x + 5, FloatingButton.layoutParams.y + 5, 0);
			e.offsetLocation(-FloatingButton.layoutParams.x, -FloatingButton.layoutParams.y);
			ball.dispatchTouchEvent(e);
		}
		// Expanding replaces the ball: the panel window shows the welcome text and the ball window
		// is gone.
		waitFor("panel", () -> window(FloatWindow.class) != null && text(name + "欢迎您") != null);
		assertNull(window(FloatingButton.class));
	}

	private static View window(Class<?> c) {
		// Returns the first attached root view of that class, or null.
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (c.isInstance(v)) {
				return v;
			}
		}
		return null;
	}

	/** Runs the LoginActivity the float window starts, until it reports. */
	private void followLogin() {
		// The float window starts LoginActivity from the host, so the intent is taken from the
		// host's shadow and the activity is run with it.
		Intent intent = shadowOf(host).getNextStartedActivity();
		Robolectric.buildActivity(LoginActivity.class, intent).setup();
		waitFor("login result", () -> results.size() > 0);
	}

	@Test
	public void ballExpandsToWelcomePanelTogglesAutoLoginSwitchesAndCollapses() throws Exception {
		loggedInAndExpanded("ivy111", "secret1");
		// The panel's first icon flips auto-login, which is stored as the boolean's string form.
		boolean auto = UserConnect.getInstance(host).getAutoLogin();
		click(icon(0));
		assertEquals(String.valueOf(!auto), prefs().getString("isUserAutoLogin", ""));
		// Switching account calls the change callback once and shows the account login form.
		tap("切换账号");
		assertEquals(1, switches);
		assertNotNull(text("账号登录"));
		click(ballHolder());
		waitFor("ball again", () -> window(FloatingButton.class) != null && window(FloatWindow.class) == null);
	}

	private View ballHolder() {
		View root = window(FloatWindow.class);
		View found = null;
		for (View v : views()) {
			// Finds the view whose class is exactly LinearLayout and that has a click listener
			// inside the panel window; the last match wins, and clicking it collapses the panel
			// back to the ball.
			if (v.getRootView() == root && v.hasOnClickListeners() && v.getClass() == android.widget.LinearLayout.class) {
				found = v;
			}
		}
		return found;
	}

	@Test
	public void floatAccountLoginLogsInThroughLoginActivity() throws Exception {
		loggedInAndExpanded("jack11", "secret2");
		account("kate11", "secret3");
		tap("切换账号");
		field(0).setText("kate11");
		field(1).setText("secret3");
		tap("登录");
		// Logging in from the panel only stores the name under login_10.8_name and starts
		// LoginActivity. The result comes once followLogin runs that activity.
		assertEquals("kate11", prefs().getString("login_10.8_name", ""));
		followLogin();
		assertTrue(((String) results.get(0)).startsWith("0,kate11,"));
	}

	@Test
	public void floatRegisterMakesTheAccountAndLogsIn() throws Exception {
		loggedInAndExpanded("liam11", "secret4");
		tap("切换账号");
		tap("注册");
		assertNotNull(text("账号注册"));
		field(0).setText("mona11");
		field(1).setText("secret5");
		tap("提交");
		// Registration answers asynchronously, so the test waits until the password shows up in
		// storage. The started LoginActivity then logs in with it.
		waitFor("registered", () -> new FileStorage(host).readPassword("mona11").length() > 0);
		assertEquals("secret5", new FileStorage(host).readPassword("mona11"));
		followLogin();
		assertTrue(((String) results.get(0)).startsWith("0,mona11,"));
	}

	@Test
	public void floatChangePasswordUpdatesServerAndFile() throws Exception {
		loggedInAndExpanded("nick11", "secret6");
		tap("修改密码");
		// The form is prefilled with the current name and field 2 takes the new password.
		// Submitting replaces the stored password and last_login_password, then the panel returns.
		assertEquals("nick11", field(0).getText().toString());
		field(2).setText("newpass7");
		tap("提交");
		waitFor("changed", () -> "newpass7".equals(new FileStorage(host).readPassword("nick11")));
		waitFor("welcome panel", () -> text("nick11欢迎您") != null);
		assertEquals("newpass7", prefs().getString("last_login_password", ""));
	}

	@Test
	public void floatCustomerServiceShowsPageAndGoesBack() throws Exception {
		loggedInAndExpanded("olga11", "secret8");
		tap("联系客服");
		assertNotNull(text("示例客服"));
		boolean web = false;
		for (View v : views()) {
			web |= v instanceof WebView;
		}
		assertTrue(web);
		// From customer service, the first icon goes back to the welcome panel.
		click(icon(0));
		waitFor("welcome panel", () -> text("olga11欢迎您") != null);
	}
}
