/*
 * Plays scripted input on a Robolectric device: steps() reads a script, step() turns each entry
 * into touches, keys, text or waiting, and run() advances time. Each run pass idles the main
 * looper, draws every window and lets follow() keep the activity stack in line with what the app
 * started and finished. windows() computes z-order and screen rectangles, which touch() uses for
 * hit-testing, key() uses through top() and shot() uses for the PNG. A subclass must put its first
 * activity in stack before running steps, and the last gesture's target window is kept in the
 * static field down.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device both launchers (Start, SdkExample) play in Robolectric: it pumps the main looper,
 * draws every window each frame (Robolectric's windows never draw themselves, so view animations
 * run and end as on a device), follows the activities the app starts and finishes, replays input
 * on the window under it (a gesture stays with the window its DOWN went to) and saves the screen,
 * every window placed as the window manager places it, as PNG.
 * Steps: tap X,Y | drag X1,Y1,X2,Y2 | tap2 X1,Y1,X2,Y2 (first finger held at 1, second taps 2)
 *   | key NAME (KeyEvent.KEYCODE_NAME: BACK, DPAD_UP, 5...) | text STRING | wait MS
 */
public abstract class Host {
	/**
	 * Started activities, bottom first. follow() pauses the top one before pushing and never pops
	 * the last one, so the first activity must already be here when run is called.
	 */
	protected final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/** Device time that passes per 20 ms of real time. */
	protected int tick = 20;
	/**
	 * One bitmap sized from the first window drawn and reused on every pass; it only gives the
	 * views a surface for their draw pass.
	 */
	private Bitmap frame;

	/** The steps in the property: split by ';' or lines, or read from @file; '#' lines left out. */
	protected static List<String> steps(String property) throws Exception {
		// A value starting with @ names a file that is read as UTF-8; with the property unset, the
		// list is empty.
		String input = System.getProperty(property, "");
		if (input.startsWith("@"))
			input = new String(Files.readAllBytes(new File(input.substring(1)).toPath()), "UTF-8");
		List<String> steps = new ArrayList<String>();
		// Entries are trimmed, and blank ones or those starting with # are dropped; for example
		// tap 10,20;# note;wait 500 gives two steps.
		for (String step : input.split("[;\n]"))
			if (step.trim().length() > 0 && !step.trim().startsWith("#"))
				steps.add(step.trim());
		return steps;
	}

	/** Plays one step; false when it is none of the steps above. */
	protected boolean step(String step) throws Exception {
		// Only the first whitespace splits the word from its argument, so a text step keeps its
		// spaces; coordinates are then split on commas.
		String[] w = step.split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		String[] a = arg.split(",");
		if (w[0].equals("tap") || w[0].equals("drag")) {
			float[] p = { f(a[0]), f(a[1]) };
			touch(MotionEvent.ACTION_DOWN, p);
			if (w[0].equals("drag")) {
				// A drag moves in ten equal steps 20 ms apart, so from 0,0 to 100,50 the first
				// MOVE is at 10,5; the UP follows at the end point after 100 ms.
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
			// Pointer index 1 goes into the action's index bits, so the second finger goes down
			// and up while the first stays put; both pointers are in the event.
			touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, two);
			run(100);
			touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, two);
			run(100);
			touch(MotionEvent.ACTION_UP, one);
		} else if (w[0].equals("key")) {
			String name = arg.toUpperCase();
			// Names work with or without KEYCODE_ and in any case, so key back and key
			// KEYCODE_BACK give the same code.
			int code = KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
			key(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			key(new KeyEvent(KeyEvent.ACTION_UP, code));
		} else if (w[0].equals("text")) {
			// Text is inserted into the focused EditText at its cursor, or at position 0 when
			// there is none. Otherwise it is typed as virtual-keyboard key events to the top
			// window that takes keys.
			View f = top(false).findFocus();
			if (f instanceof EditText) {
				EditText e = (EditText) f;
				e.getText().insert(Math.max(0, e.getSelectionStart()), arg);
			} else {
				for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(arg.toCharArray()))
					key(e);
			}
		} else if (w[0].equals("wait")) {
			run(Integer.parseInt(arg.trim()));
		} else {
			return false;
		}
		return true;
	}

	private static float f(String s) {
		return Float.parseFloat(s.trim());
	}

	/** Pumps the main looper for ms of real time while the app's threads run. */
	protected void run(int ms) {
		// At least one pass runs even for 0 ms. Each pass sleeps 20 ms of real time so the app's
		// own threads progress, then idles the looper for tick ms.
		long end = System.currentTimeMillis() + ms;
		do {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tick));
			for (Object[] w : windows()) {
				if (frame == null)
					frame = Bitmap.createBitmap(Math.max(1, ((View) w[0]).getWidth()), Math.max(1, ((View) w[0]).getHeight()), Bitmap.Config.ARGB_8888);
				// Every shown window is drawn on each pass, so animations tied to drawing time
				// move forward and end.
				draw((View) w[0], new Canvas(frame));
			}
			follow();
		} while (System.currentTimeMillis() < end);
	}

	/** Draws v as of the current time (view animations show their state at the drawing time). */
	private static void draw(View v, Canvas c) {
		try {
			// Sets the view's drawing time to now through its attach info before drawing; a
			// detached view draws without it. A reflection failure becomes an unchecked exception.
			Object info = field(View.class, "mAttachInfo").get(v);
			if (info != null)
				field(info.getClass(), "mDrawingTime").setLong(info, SystemClock.uptimeMillis());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		v.draw(c);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Starts what the app started and drops what it finished. */
	private void follow() {
		// At most one started intent is taken per pass, and intents without a component are
		// ignored.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			try {
				Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				System.out.println("host: activity " + c.getName());
				// The current top is paused before the new activity is set up, as on a device.
				stack.get(stack.size() - 1).pause();
				stack.add(Robolectric.buildActivity(c, next).setup());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Pops every finished activity above the bottom one, tearing each down and resuming the
		// one below; the bottom activity stays even while finishing.
		while (stack.size() > 1 && stack.get(stack.size() - 1).get().isFinishing()) {
			stack.remove(stack.size() - 1).pause().stop().destroy();
			stack.get(stack.size() - 1).resume();
		}
	}

	/** Windows bottom to top, each as {root view, where it stands on the screen, its parameters}. */
	protected static List<Object[]> windows() {
		DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		Rect screen = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
		List<Object[]> list = new ArrayList<Object[]>();
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (!v.isShown() || !(v.getLayoutParams() instanceof WindowManager.LayoutParams))
				continue;
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) v.getLayoutParams();
			Rect r = new Rect();
			boolean full = p.width == WindowManager.LayoutParams.MATCH_PARENT && p.height == WindowManager.LayoutParams.MATCH_PARENT;
			// Full-screen windows go to the top-left corner; others use their gravity, or centre
			// when it is 0, with x and y as offsets from it.
			Gravity.apply(full ? Gravity.TOP | Gravity.LEFT : p.gravity == 0 ? Gravity.CENTER : p.gravity, v.getWidth(), v.getHeight(), screen, p.x, p.y, r);
			list.add(new Object[] { v, r, p });
		}
		// z-order as the window manager keeps it: activities, their dialogs, system windows
		List<Object[]> sorted = new ArrayList<Object[]>();
		// Popups are left out here so they can be slotted in after their parent window below.
		for (Object[] a : list)
			if (layer(((WindowManager.LayoutParams) a[2]).type) != 2)
				sorted.add(a);
		// List.sort is stable, so windows in the same layer keep the window manager's listing
		// order.
		sorted.sort((a, b) -> layer(((WindowManager.LayoutParams) a[2]).type) - layer(((WindowManager.LayoutParams) b[2]).type));
		// a popup (sub-window) is placed relative to the window it drops from and layered just above
		// it (and its earlier popups); it is gone once that window is gone
		for (Object[] a : list) {
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) a[2];
			// A popup goes after the window whose token matches its own and after that window's
			// earlier popups, offset by the parent's corner; a popup whose parent is not found is
			// left out.
			for (int i = 0; layer(p.type) == 2 && i < sorted.size(); i++) {
				Rect parent = (Rect) sorted.get(i)[1];
				if (((View) sorted.get(i)[0]).getWindowToken() == p.token) {
					((Rect) a[1]).offset(parent.left, parent.top);
					while (i + 1 < sorted.size() && layer(((WindowManager.LayoutParams) sorted.get(i + 1)[2]).type) == 2)
						i++;
					sorted.add(i + 1, a);
					break;
				}
			}
		}
		return sorted;
	}

	/** The device's active network: Wi-Fi, connected, named as a device names it. */
	public static void wifi() {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// mTypeName is set by reflection because the shadow factory takes no type name.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
	}

	private static int layer(int type) {
		// Layer 0 is the base activity window, 1 other application types under 1000, 2 sub-windows
		// from 1000 to 1999 and 3 system types from 2000. A dialog (type 2) therefore sits above
		// activities.
		return type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? 0 : type < 1000 ? 1 : type < 2000 ? 2 : 3;
	}

	/** The topmost window's root view (that takes keys, when keys). */
	protected static View top(boolean keys) {
		List<Object[]> w = windows();
		// Searches from the top down. With keys true it skips windows flagged not focusable, so an
		// overlay like a floating ball does not take key events; it throws when nothing is left.
		for (int i = w.size() - 1; i >= 0; i--) {
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) w.get(i)[2];
			if (!keys || (p.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0)
				return (View) w.get(i)[0];
		}
		throw new IllegalStateException("no window");
	}

	/** The window that got the gesture's ACTION_DOWN. */
	private static Object[] down;

	/**
	 * One touch event (pointers x0,y0[,x1,y1]): a DOWN to the topmost window under the first
	 * pointer, the gesture's later events to that same window.
	 */
	private static void touch(int action, float[] xy) {
		// The target window is chosen on DOWN, or when no gesture ran yet. It is the topmost
		// window whose rectangle holds the first pointer, or the bottom window when none does.
		if (action == MotionEvent.ACTION_DOWN || down == null) {
			List<Object[]> w = windows();
			down = w.get(0);
			for (int i = w.size() - 1; i >= 0; i--) {
				if (((Rect) w.get(i)[1]).contains((int) xy[0], (int) xy[1])) {
					down = w.get(i);
					break;
				}
			}
		}
		Object[] target = down;
		Rect r = (Rect) target[1];
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[i * 2];
			pc[i].y = xy[i * 2 + 1];
			pc[i].pressure = 1;
			pc[i].size = 1;
		}
		long t = SystemClock.uptimeMillis();
		// 0x1002 is the touchscreen input source; both coordinates start as screen positions.
		MotionEvent e = MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0x1002, 0);
		// the raw (screen) position stays; the window gets its own coordinates
		e.offsetLocation(-r.left, -r.top);
		((View) target[0]).dispatchTouchEvent(e);
		// The event came from MotionEvent's pool, so it is returned after dispatch.
		e.recycle();
	}

	private static void key(KeyEvent e) {
		top(true).dispatchKeyEvent(e);
	}

	/** The screen (every window, dimmed behind where it asks to be) into file. */
	protected static void shot(File file) throws Exception {
		DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		Bitmap bmp = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		// A window with FLAG_DIM_BEHIND first covers everything drawn so far with black at its
		// dimAmount; 0.6, for example, gives alpha 153.
		c.drawColor(Color.DKGRAY);
		for (Object[] w : windows()) {
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) w[2];
			if ((p.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
				c.drawColor(Color.argb((int) (p.dimAmount * 255), 0, 0, 0));
			c.save();
			// Each window is drawn at the screen rectangle windows() computed, in the same
			// z-order.
			c.translate(((Rect) w[1]).left, ((Rect) w[1]).top);
			draw((View) w[0], c);
			c.restore();
		}
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
