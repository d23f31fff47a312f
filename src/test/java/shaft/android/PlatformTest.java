package shaft.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.tordetix.android.GameActivity;
import com.tordetix.android.opengl.GLBitmap;
import com.tordetix.android.opengl.GLGraphics;
import com.tordetix.android.opengl.GLTextureManager;
import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.gui.GGui;
import com.tordetix.core.io.SegmentManager;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.resource.ResourceManager;
import com.tordetix.core.script.GTL;
import com.tordetix.core.script.GTLManager;
import com.torsaria.SdkHarness;
import com.torsaria.login.dialog.LoginActivity;
import com.torsaria.pay.PayConnect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Canvas;

import launcher.GameRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import shaft._MIDlet;

/**
 * The platform UI (stubs/content/platform.etf) as the server hands it over, its buttons pressed
 * through the GUI input queue; this thread plays the game thread (SegmentManager.cycle hands
 * it what the SDK answered on the UI thread).
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlatformTest extends SdkHarness {
	private XuanyuanActivity a;
	private GTL ui;

	@Before
	public void openPlatform() throws Exception {
		a = Robolectric.buildActivity(XuanyuanActivity.class).get();
		// Set before the MIDlet is built; started activities and dialogs are read from this
		// activity later.
		GameActivity.DEFAULT_ACTIVITY = a;
		GTLManager.clear();
		SegmentManager.cycle();
		new _MIDlet();
		GameView.viewWidth = 800;
		GameView.viewHeight = 480;
		GTLManager.openUI("platform", null);
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(gz);
		out.write(Files.readAllBytes(new File("stubs/content/platform.etf").toPath()));
		out.close();
		// The file is gzipped before delivery, the form in which recvEtfData is given the script
		// here.
		GTLManager.recvEtfData("platform", gz.toByteArray());
		GTLManager.cycle();
		ui = GTLManager.getVMGame("platform");
		assertEquals("Platform 11: Android", said(21));
	}

	/** A tap on the panel's button in column col, row row. */
	private void press(int col, int row) {
		// Buttons lie 190 px apart by column and 54 px by row from (305, 112), so press(1, 2) taps
		// (495, 220).
		int x = 305 + col * 190, y = 112 + row * 54;
		GGui.getInstance().getInputManager().gatherInput(144, x, y);
		GGui.getInstance().getInputManager().gatherInput(160, x, y);
		GTLManager.cycle();
		// Idling the main looper runs what the script posted to the UI thread, such as starting an
		// activity or showing a dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text a widget of the UI shows. */
	private String said(int widget) {
		try {
			// Reads the private text field of the painter's backGroundDrawText by reflection. Any
			// failure becomes an AssertionError, so the test fails with the cause.
			Object p = GGui.getInstance().getClientWidgetByVmAddr(ui, widget).getBackgroundPainter();
			Object t = p.getClass().getField("backGroundDrawText").get(p);
			Field f = t.getClass().getDeclaredField("text");
			f.setAccessible(true);
			return (String) f.get(t);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private boolean heard(String text) {
		SegmentManager.cycle();
		return text.equals(said(20));
	}

	private LoginActivity scriptLogin() {
		press(0, 0);
		// Robolectric records started activities without launching them, so the intent from the
		// press is built into a LoginActivity and set up here.
		return Robolectric.buildActivity(LoginActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	@Test
	public void loginFromTheScriptRegistersLogsInAndCancels() {
		// With a subscriber id set, the first login finishes its activity without the dialog
		// ("auto register").
		shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460011234567890");
		LoginActivity la = scriptLogin();
		waitFor("auto register", la::isFinishing);
		// the SDK answered on the UI thread; the script hears it on the game thread
		assertEquals("Logging in...", said(20));
		// Only after this cycle does widget 20 show the account name, and appFile(name) must exist
		// for it.
		SegmentManager.cycle();
		String name = said(20);
		assertTrue(name, appFile(name).exists());

		// With auto login off, the next login shows the dialog whose button reads 登录.
		connect.setAutoLogin(host, false);
		scriptLogin();
		waitFor("login dialog", () -> text("登录") != null);
		tap("登录");
		waitFor("logged in", () -> heard(name));

		scriptLogin();
		waitFor("login dialog", () -> text("登录") != null);
		// A back key down and up on the dialog cancels the login, which the script hears as "Login
		// cancelled".
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitFor("cancelled", () -> heard("Login cancelled"));
	}

	@Test
	public void chargeAndPayReachTheBillingStandInAndTheScriptIsTold() {
		press(1, 0);
		// "Paying..." shows until SegmentManager.cycle hands over the answer, which is unpaid by
		// default.
		assertEquals("Paying...", said(20));
		assertTrue(heard("unpaid"));
		// Both static flags are reset in finally, so other tests see the unpaid default.
		XuanyuanActivity.YINLIAN_PAY = true;
		PayConnect.setPaidForTest(true);
		try {
			press(1, 0);
			assertTrue(heard("paid"));
			assertEquals("pay order-60: 0 paid", GameMIDlet.log.lastElement());
		} finally {
			XuanyuanActivity.YINLIAN_PAY = false;
			PayConnect.setPaidForTest(false);
		}
	}

	@Test
	public void alertShowsThePlatformAndPhoneNumber() {
		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5550100");
		press(0, 1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Platform 11: Android", shadowOf(d).getTitle());
		assertEquals("5550100", shadowOf(d).getMessage());
	}

	@Test
	public void webFormShowsThePageWithTheMessageWhileLoading() {
		press(1, 1);
		WebView web = null;
		for (View v : views())
			if (v instanceof WebView)
				web = (WebView) v;
		// No page is loaded here, so onPageFinished is called by hand and the loading text must
		// then go.
		assertEquals("http://127.0.0.1:18080/", shadowOf(web).getLastLoadedUrl());
		assertNotNull(text("Loadingthepage..."));
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:18080/");
		assertNull(text("Loadingthepage..."));
	}

	/** Where the renderer stand-in puts the second of two 400 px images of the UI pool. */
	private int secondImageX() {
		// Two 400 px images. With GL off they sit side by side, so the second starts at 400. With
		// GL on, a 512 px texture row cannot hold 800 px, so the second starts a new row at x 0.
		Bitmap b = Bitmap.createBitmap(400, 10, Bitmap.Config.ARGB_8888);
		int[][] pos = new int[2][];
		GLTextureManager.registerDynamicImage("ui", "test", new GLBitmap[] { new GLBitmap(b, null), new GLBitmap(b, null) }, pos);
		return pos[1][0];
	}

	@Test
	public void glQueriesAndTextureSizeOffAndOnThroughTheRenderer() {
		press(0, 2);
		assertEquals("GL off", said(20));
		assertEquals(400, secondImageX());
		Canvas.openglMode = true;
		try {
			press(0, 2);
			assertEquals("GL on", said(20));
			assertEquals("512 px texture rows", 0, secondImageX());
			Bitmap shot = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
			// The UI drawn through GLGraphics onto a bitmap, to check that the GL path draws the
			// panel colour at (205, 430).
			ui.draw(new GLGraphics(new android.graphics.Canvas(shot), 800, 480));
			assertEquals(0x203048, shot.getPixel(205, 430) & 0xFFFFFF);
		} finally {
			// Restores the mode and the ui pool's 1024x1024 texture size for the tests that
			// follow.
			Canvas.openglMode = false;
			GLTextureManager.setTextureSize("ui", 1024, 1024);
		}
	}

	@Test
	public void storeKeepsTheBytesOfAStringAndCatchInputToggles() {
		press(1, 2);
		assertEquals("Stored by the platform UI", said(20));
		// Polled until the asynchronous loader no longer holds platform.dat and a fresh
		// ResourceManager, reading the stored info as at the next start, finds it.
		waitFor("stored for the next start", () -> {
			ResourceManager next = new ResourceManager();
			next.loadResourceInfo();
			return GameMain.resourceAsynLoader.getResource("platform.dat") == null && next.findResource("platform.dat") != null;
		});

		assertTrue(ui.isCatchInput());
		// (0, 3) toggles whether the UI catches input; (1, 3) closes the UI.
		press(0, 3);
		assertFalse(ui.isCatchInput());
		assertEquals("Input passes to the game", said(20));
		press(0, 3);
		assertTrue(ui.isCatchInput());
		press(1, 3);
		assertNull(GTLManager.getVMGame("platform"));
	}
}
