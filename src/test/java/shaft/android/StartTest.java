/*
 * Robolectric tests that start XuanyuanActivity on an 800x480 landscape screen. They check that
 * the game loop runs and draws its first screen, and that the activity sets up the SDK so a tap
 * there leads through LoginActivity to a server login. The tests and the game's loop share static
 * state: GameMIDlet.running, GameMain.tick and GameMain.inst. stop() clears the running flag after
 * each test so the next one starts fresh. The second test also relies on SdkHarness members (host,
 * connect, api, setMetaData, waitFor) and on order: the harness app is shut and the call log
 * cleared before the activity is built.
 */
package shaft.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.tendcloud.tenddata.LYPlatformAnalytics;
import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.entry.GameMain;
import com.torsaria.SdkHarness;
import com.torsaria.login.dialog.LoginActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import launcher.GameRunner;

@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest extends SdkHarness {
	@After
	public void stop() throws Exception {
		// Clearing the shared flag and then sleeping 200 ms gives the game's loop time to see it
		// before the next test builds a new activity on the same statics.
		GameMIDlet.running = false;
		Thread.sleep(200);
	}

	@Test
	public void activityStartsTheGameLoopAndGameInitIsDrawn() throws Exception {
		XuanyuanActivity a = Robolectric.buildActivity(XuanyuanActivity.class).setup().get();
		assertTrue(GameMIDlet.running);
		View root = a.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		boolean drawn = false;
		// Polls for up to 200 rounds of a 50 ms sleep plus 50 ms of main-looper time, about 10 s
		// in all, and stops as soon as a frame has a coloured pixel.
		for (int i = 0; i < 200 && !drawn; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (GameMain.tick < 5)
				continue;
			// The bitmap is cleared each round so an older frame cannot count, and alpha is masked
			// off below, so only a non-black colour counts as drawn.
			shot.eraseColor(0);
			root.draw(new android.graphics.Canvas(shot));
			int[] px = new int[800 * 480];
			shot.getPixels(px, 0, 800, 0, 0, 800, 480);
			for (int p = 0; p < px.length && !drawn; p++)
				drawn = (px[p] & 0xffffff) != 0;
		}
		assertTrue("game loop cycles", GameMain.tick >= 5);
		assertTrue("canvas shown", GameMain.inst.isShown());
		assertTrue("game_init draws its UI", drawn);
	}

	@Test
	public void startInitialisesTheSdkSoTheGamesLoginSendsAppIdAndChannel() {
		// the harness's app leaves; the game's activity starts the SDK itself
		host.finish();
		connect.close();
		LYPlatformAnalytics.CALLS.clear();
		setMetaData("APP_PID", "local"); // the manifest's channel, which the harness takes away
		XuanyuanActivity a = Robolectric.buildActivity(XuanyuanActivity.class).setup().get();
		assertEquals("[init:YOUR_ANALYTICS_APP_ID:2001:null]", LYPlatformAnalytics.CALLS.toString());
		// a tap on game_init starts the game's login
		waitFor("the game's login", () -> {
			// 400,240 is the centre of the 800x480 screen set by the Config qualifier; the tap is
			// repeated until an activity start is pending.
			GameMain.inst.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 240, 0));
			GameMain.inst.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 400, 240, 0));
			// peek leaves the started intent in place so getNextStartedActivity below can take it
			// to build LoginActivity.
			return shadowOf(a).peekNextStartedActivity() != null;
		});
		Robolectric.buildActivity(LoginActivity.class, shadowOf(a).getNextStartedActivity()).setup();
		waitFor("registered and logged in", () -> api.heard.contains("login 2001 local"));
		assertTrue(api.heard.toString(), api.heard.contains("auto 2001 local"));
	}
}
