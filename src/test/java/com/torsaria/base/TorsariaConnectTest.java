/*
 * Tests the SDK entry point through a connection that is already set up before each test: how init
 * stores the app id and channel, how screen status follows orientation, and that pay answers
 * unpaid before the connection is closed. The first assertions read state that no call in the test
 * produced, so they check what set-up left behind.
 */
package com.torsaria.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.tendcloud.tenddata.LYPlatformAnalytics;
import com.torsaria.SdkHarness;
import com.torsaria.pay.PayConnect;
import com.torsaria.pay.PayResultListener;

import java.util.Vector;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TorsariaConnectTest extends SdkHarness {
	@Test
	public void initStoresAppIdAndChannelFromManifestArgumentOrCache() {
		// Before this test calls anything, the preferences already hold app1 and chan1 and one
		// analytics call is logged, so init has run once; the logged call ends with the app id and
		// channel.
		assertEquals("app1", prefs().getString("app_id", ""));
		assertEquals("chan1", prefs().getString("channel", ""));
		assertEquals(1, LYPlatformAnalytics.CALLS.size());
		assertTrue(((String) LYPlatformAnalytics.CALLS.get(0)).endsWith(":app1:chan1"));

		// A null channel keeps the cached one while the new app id replaces the old.
		TorsariaConnect.getInstance("app2", null, host);
		assertEquals("app2", prefs().getString("app_id", ""));
		assertEquals("chan1", prefs().getString("channel", ""));

		// APP_PID in the manifest meta-data takes priority over the channel argument: with pid9
		// set, chan3 is ignored and pid9 is stored.
		setMetaData("APP_PID", "pid9");
		TorsariaConnect.getInstance("app2", "chan3", host);
		assertEquals("pid9", prefs().getString("channel", ""));
	}

	@Test
	public void screenStatusFollowsOrientation() {
		// Portrait reports 1 and landscape reports 2; the second call passes the application
		// context instead of the activity.
		assertEquals(1, connect.getScreenStatus(host));
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals(2, connect.getScreenStatus(app));
	}

	@Test
	public void payIsAnsweredUnpaid() {
		final Vector answers = new Vector();
		// The listener runs before pay returns, because the vector already holds the order id with
		// PayConnect.UNPAID on the next line.
		connect.pay(host, "p1", "gold", 6.0f, "order7", "", "", new PayResultListener() {
			public void onPayFinish(Context c, String orderId, int code, String text) {
				answers.add(orderId + ":" + code);
			}
		});
		assertEquals("[order7:" + PayConnect.UNPAID + "]", answers.toString());
		// confirm and closePayView are only called here; their effects are not checked.
		connect.confirm("order7", 1);
		connect.closePayView(host);
		shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		assertEquals("860000000000001", connect.getDeviceId(host));
		// Closing the connection after the host finishes stores onDestroy under the floatWindow
		// preference.
		host.finish();
		connect.close();
		assertEquals("onDestroy", prefs().getString("floatWindow", ""));
	}
}
