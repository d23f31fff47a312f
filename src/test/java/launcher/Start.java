package launcher;

import static android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import com.tordetix.core.entry.GameMIDlet;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import shaft.android.XuanyuanActivity;
import standin.GameServer;
import standin.LoginApiServer;

/**
 * The start command (README): the app in Robolectric, this launcher being the host (screen and
 * fingers) and nothing of the app.
 *   mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.input="steps"|@file] [-Dstart.seconds=N]
 * Starts the stand-ins (login API on 127.0.0.1:18080, game server on 127.0.0.1:18090 with
 * stubs/content), launches XuanyuanActivity, pumps the main looper while the game thread runs,
 * follows activities the app starts (LoginActivity) and writes screenshots to target/start/.
 * Steps, separated by ';' or new lines, each followed by 500 ms and a screenshot NN-word.png:
 *   tap X,Y | drag X1,Y1,X2,Y2 | tap2 X1,Y1,X2,Y2 (first finger held at 1, second taps 2)
 *   key NAME (KeyEvent.KEYCODE_NAME: BACK, DPAD_UP, 5...) | text STRING | wait MS | shot NAME
 *   server stop | server start (the game server stand-in goes away / comes back)
 * Without steps the game runs start.seconds (10) and one screenshot is taken. -Dstart.gl=1 runs the
 * game in GL mode (Canvas.openglMode) through the renderer stand-in.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Start {
	private File out = new File("target/start");
	private GameServer server;
	private ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

	/** Hook: the game server stand-in. */
	protected GameServer startGameServer() throws Exception {
		return new GameServer(18090, new File("stubs/content"));
	}

	@Test
	public void start() throws Exception {
		out.mkdirs();
		LoginApiServer api = LoginApiServer.start(18080, new File(out, "accounts.txt"));
		server = startGameServer();
		try {
			javax.microedition.lcdui.Canvas.openglMode = "1".equals(System.getProperty("start.gl"));
			// the device's SIM has a phone number (the platform UI's alert shows it)
			shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5550100");
			stack.add(Robolectric.buildActivity(XuanyuanActivity.class).setup());
			run(3000);
			shot("00-start");
			String input = System.getProperty("start.input", "");
			if (input.startsWith("@"))
				input = new String(Files.readAllBytes(new File(input.substring(1)).toPath()), "UTF-8");
			int n = 1;
			for (String step : input.split("[;\n]")) {
				step = step.trim();
				if (step.length() == 0)
					continue;
				System.out.println("start: " + step);
				step(step);
				run(500);
				shot(String.format("%02d-%s", n++, step.split("\\W")[0]));
			}
			if (n == 1) {
				run(1000 * Integer.parseInt(System.getProperty("start.seconds", "10")));
				shot("01-end");
			}
		} finally {
			GameMIDlet.running = false;
			api.stop();
			server.stop();
		}
	}

	private void step(String step) throws Exception {
		String[] w = step.split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		String[] a = arg.split(",");
		if (w[0].equals("tap") || w[0].equals("drag")) {
			float[] p = { f(a[0]), f(a[1]) };
			touch(MotionEvent.ACTION_DOWN, p);
			if (w[0].equals("drag")) {
				for (int i = 1; i <= 10; i++) {
					run(20);
					touch(MotionEvent.ACTION_MOVE, new float[] { p[0] + (f(a[2]) - p[0]) * i / 10, p[1] + (f(a[3]) - p[1]) * i / 10 });
				}
				p = new float[] { f(a[2]), f(a[3]) };
			}
			run(100);
			touch(MotionEvent.ACTION_UP, p);
		} else if (w[0].equals("tap2")) {
			float[] one = { f(a[0]), f(a[1]) }, two = { f(a[0]), f(a[1]), f(a[2]), f(a[3]) };
			touch(MotionEvent.ACTION_DOWN, one);
			run(100);
			touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, two);
			run(100);
			touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, two);
			run(100);
			touch(MotionEvent.ACTION_UP, one);
		} else if (w[0].equals("key")) {
			int code = KeyEvent.keyCodeFromString(arg.matches("\\d") ? "KEYCODE_" + arg : arg.startsWith("KEYCODE_") ? arg : "KEYCODE_" + arg);
			key(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			key(new KeyEvent(KeyEvent.ACTION_UP, code));
		} else if (w[0].equals("text")) {
			View f = top().findFocus();
			if (f instanceof EditText) {
				((EditText) f).append(arg);
			} else {
				for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(arg.toCharArray()))
					key(e);
			}
		} else if (w[0].equals("server")) {
			if (arg.equals("stop"))
				server.stop();
			else
				server = startGameServer();
		} else if (w[0].equals("wait")) {
			run(Integer.parseInt(arg));
		} else if (w[0].equals("shot")) {
			shot(arg);
		}
	}

	private static float f(String s) {
		return Float.parseFloat(s.trim());
	}

	/** Pumps the main looper for ms of real time while the game thread runs. */
	private void run(int ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			frame();
			follow();
		} while (System.currentTimeMillis() < end);
	}

	private Bitmap screen;

	/**
	 * The screen's frame: every window drawn at the current time (Robolectric's windows never draw
	 * themselves), so view animations run and end as on a device.
	 */
	private void frame() {
		try {
			for (View v : windows()) {
				Object info = field(View.class, "mAttachInfo").get(v);
				field(info.getClass(), "mDrawingTime").setLong(info, SystemClock.uptimeMillis());
				if (screen == null)
					screen = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
				v.draw(new Canvas(screen));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static java.lang.reflect.Field field(Class<?> c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Starts what the app started and drops what it finished. */
	private void follow() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			try {
				Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				System.out.println("start: activity " + c.getName());
				stack.get(stack.size() - 1).pause();
				stack.add(Robolectric.buildActivity(c, next).setup());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		while (stack.size() > 1 && stack.get(stack.size() - 1).get().isFinishing()) {
			stack.remove(stack.size() - 1).pause().stop().destroy();
			stack.get(stack.size() - 1).resume();
		}
	}

	private ArrayList<View> windows() {
		ArrayList<View> shown = new ArrayList<View>();
		for (View v : WindowManagerGlobal.getInstance().getWindowViews())
			if (v.isShown())
				shown.add(v);
		// as the window manager stacks them: an activity's own window under its dialogs
		shown.sort((x, y) -> Boolean.compare(type(x) != TYPE_BASE_APPLICATION, type(y) != TYPE_BASE_APPLICATION));
		return shown;
	}

	/** Where the window manager shows a window: a centred one (dialogs) in the screen's middle. */
	private int[] origin(View v) {
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		View screen = windows().get(0);
		if ((((WindowManager.LayoutParams) v.getLayoutParams()).gravity & Gravity.CENTER) == Gravity.CENTER)
			loc = new int[] { (screen.getWidth() - v.getWidth()) / 2, (screen.getHeight() - v.getHeight()) / 2 };
		return loc;
	}

	private static int type(View v) {
		return ((WindowManager.LayoutParams) v.getLayoutParams()).type;
	}

	private View top() {
		ArrayList<View> w = windows();
		return w.get(w.size() - 1);
	}

	/** One touch event (pointers x0,y0[,x1,y1]) to the topmost window under the first pointer. */
	private void touch(int action, float[] xy) {
		ArrayList<View> w = windows();
		int[] loc = new int[2];
		View target = w.get(0);
		for (int i = w.size() - 1; i >= 0; i--) {
			loc = origin(w.get(i));
			if (xy[0] >= loc[0] && xy[1] >= loc[1] && xy[0] < loc[0] + w.get(i).getWidth() && xy[1] < loc[1] + w.get(i).getHeight()) {
				target = w.get(i);
				break;
			}
		}
		loc = origin(target);
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[i * 2] - loc[0];
			pc[i].y = xy[i * 2 + 1] - loc[1];
			pc[i].pressure = 1;
			pc[i].size = 1;
		}
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0x1002, 0);
		target.dispatchTouchEvent(e);
		e.recycle();
	}

	private void key(KeyEvent e) {
		top().dispatchKeyEvent(e);
	}

	/** All shown windows, bottom to top, into target/start/name.png. */
	private void shot(String name) throws Exception {
		ArrayList<View> w = windows();
		View base = w.get(0);
		Bitmap b = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		int[] loc = new int[2];
		for (View v : w) {
			loc = origin(v);
			c.save();
			c.translate(loc[0], loc[1]);
			v.draw(c);
			c.restore();
		}
		FileOutputStream fo = new FileOutputStream(new File(out, name + ".png"));
		b.compress(Bitmap.CompressFormat.PNG, 100, fo);
		fo.close();
		System.out.println("start: screenshot target/start/" + name + ".png");
	}
}
