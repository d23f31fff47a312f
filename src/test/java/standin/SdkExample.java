package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.Toast;

import com.torsaria.base.TorsariaConnect;
import com.torsaria.login.ChangeUserListener;
import com.torsaria.login.LoginResultListener;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The login SDK's example, run on this machine with Robolectric as the device:
 * an integrating app (HostActivity) starts the SDK against the login API
 * stand-in (started here on 127.0.0.1:18080, the manifest's LOGIN_API_HOST),
 * logs in and shows the float window when it comes back. The input in
 * -Dexample.input (steps split by ';' or lines, or @file) is replayed:
 *   tap X,Y | text STRING | key BACK (any KEYCODE_ name) | wait MS
 * and every screen (all windows: activity, dialogs, popups, float window) is
 * saved as target/example/NN-step.png (toasts are printed). Not a test: run it
 * by name (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class SdkExample {
	static final File OUT = new File("target/example");
	final List<ActivityController> stack = new ArrayList<ActivityController>();
	int shots;
	Toast toast;

	/** The integrating app: hides the float window while away, shows it again on return. */
	public static class HostActivity extends Activity {
		protected void onResume() {
			super.onResume();
			TorsariaConnect.getInstance(this).OpenFloatWindow(this);
		}

		protected void onPause() {
			TorsariaConnect.getInstance(this).closeFloatWindow(this);
			super.onPause();
		}
	}

	@Test
	public void run() throws Exception {
		OUT.mkdirs();
		LoginApiServer api = LoginApiServer.start(18080, new File(OUT, "accounts.txt"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController host = Robolectric.buildActivity(HostActivity.class).setup();
		stack.add(host);
		Activity app = (Activity) host.get();
		TorsariaConnect connect = TorsariaConnect.getInstance("example", "demo", app);

		connect.change(app, new ChangeUserListener() {
			public void setChangeUser() {
				System.out.println("example: switch account");
			}
		});
		connect.login(app, new LoginResultListener() {
			public void getResult(int code, String name, String id, String session) {
				System.out.println("example: login result " + code + " name=" + name + " id=" + id + " session=" + session);
			}
		});
		pump(3000);
		shot("start");
		String input = System.getProperty("example.input", "");
		if (input.startsWith("@")) {
			input = new String(Files.readAllBytes(new File(input.substring(1)).toPath()), "UTF-8");
		}
		String[] steps = input.split("[;\n]");
		for (int i = 0; i < steps.length; i++) {
			String step = steps[i].trim();
			if (step.length() == 0 || step.startsWith("#")) {
				continue;
			}
			String arg = step.indexOf(' ') < 0 ? "" : step.substring(step.indexOf(' ') + 1);
			if (step.startsWith("tap ")) {
				String[] xy = arg.split(",");
				tap(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
			} else if (step.startsWith("text ")) {
				View focus = top(false).findFocus();
				if (focus instanceof EditText) {
					((EditText) focus).getText().insert(((EditText) focus).getSelectionStart() < 0 ? 0 : ((EditText) focus).getSelectionStart(), arg);
				}
			} else if (step.startsWith("key ")) {
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg.toUpperCase());
				View target = top(true);
				target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			} else if (!step.startsWith("wait ")) {
				throw new IllegalArgumentException("unknown step: " + step);
			}
			pump(step.startsWith("wait ") ? Integer.parseInt(arg.trim()) : 2500);
			shot(step.replaceAll("[^A-Za-z0-9]+", "_"));
		}
		api.stop();
	}

	/** Runs the device for ms: the main looper, background tasks, and activities started or finished. */
	void pump(int ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
			ActivityController top = stack.get(stack.size() - 1);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			for (int i = 0; next == null && i < stack.size(); i++) {
				next = shadowOf((Activity) stack.get(i).get()).getNextStartedActivity();
			}
			if (next != null) {
				top.pause();
				stack.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
				top.stop();
			} else if (((Activity) top.get()).isFinishing() && stack.size() > 1) {
				top.pause();
				stack.remove(top);
				stack.get(stack.size() - 1).restart().resume();
				top.stop().destroy();
			}
		}
	}

	/** Windows bottom to top, each with where it stands on the screen and its parameters. */
	static List<Object[]> windows() {
		DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		Rect screen = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
		List<Object[]> list = new ArrayList<Object[]>();
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (v.getVisibility() != View.VISIBLE || !(v.getLayoutParams() instanceof WindowManager.LayoutParams)) {
				continue;
			}
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) v.getLayoutParams();
			Rect r = new Rect();
			boolean full = p.width == WindowManager.LayoutParams.MATCH_PARENT && p.height == WindowManager.LayoutParams.MATCH_PARENT;
			Gravity.apply(full ? Gravity.TOP | Gravity.LEFT : p.gravity == 0 ? Gravity.CENTER : p.gravity, v.getWidth(), v.getHeight(), screen, p.x, p.y, r);
			list.add(new Object[] { v, r, p });
		}
		// a popup (sub-window) is placed relative to the window it drops from
		for (Object[] a : list) {
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) a[2];
			for (int i = 0; layer(p.type) == 2 && i < list.size(); i++) {
				Rect parent = (Rect) list.get(i)[1];
				if (((View) list.get(i)[0]).getWindowToken() == p.token) {
					((Rect) a[1]).offset(parent.left, parent.top);
				}
			}
		}
		// z-order as the window manager keeps it: activities, their dialogs, popups, system windows
		list.sort((a, b) -> layer(((WindowManager.LayoutParams) a[2]).type) - layer(((WindowManager.LayoutParams) b[2]).type));
		return list;
	}

	static int layer(int type) {
		return type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? 0 : type < 1000 ? 1 : type < 2000 ? 2 : 3;
	}

	/** The topmost window's root view (that takes keys, when keys). */
	static View top(boolean keys) {
		List<Object[]> w = windows();
		for (int i = w.size() - 1; i >= 0; i--) {
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) w.get(i)[2];
			if (!keys || (p.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
				return (View) w.get(i)[0];
			}
		}
		throw new IllegalStateException("no window");
	}

	static void tap(int x, int y) {
		List<Object[]> w = windows();
		for (int i = w.size() - 1; i >= 0; i--) {
			Rect r = (Rect) w.get(i)[1];
			if (r.contains(x, y)) {
				View v = (View) w.get(i)[0];
				long t = SystemClock.uptimeMillis();
				for (int action = MotionEvent.ACTION_DOWN; action <= MotionEvent.ACTION_UP; action++) {
					MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
					e.offsetLocation(-r.left, -r.top);
					v.dispatchTouchEvent(e);
					e.recycle();
					shadowOf(Looper.getMainLooper()).idle();
				}
				return;
			}
		}
	}

	static void pending(View v, List<Animation> out) {
		if (v.getAnimation() != null && v.getAnimation().getStartTime() == Animation.START_ON_FIRST_FRAME) {
			out.add(v.getAnimation());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			pending(((ViewGroup) v).getChildAt(i), out);
		}
	}

	void shot(String name) throws Exception {
		DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		Bitmap bmp = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(Color.DKGRAY);
		for (Object[] w : windows()) {
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) w[2];
			if ((p.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
				c.drawColor(Color.argb((int) (p.dimAmount * 255), 0, 0, 0));
			}
			c.save();
			c.translate(((Rect) w[1]).left, ((Rect) w[1]).top);
			// drawing would start a pending animation at a stale time, and Robolectric then stops
			// running it: leave pending animations pending
			List<Animation> pending = new ArrayList<Animation>();
			pending((View) w[0], pending);
			// animations show their state at the window's drawing time: make that now
			Field info = View.class.getDeclaredField("mAttachInfo");
			info.setAccessible(true);
			Object attach = info.get(w[0]);
			if (attach != null) {
				Field time = attach.getClass().getDeclaredField("mDrawingTime");
				time.setAccessible(true);
				time.setLong(attach, SystemClock.uptimeMillis());
			}
			((View) w[0]).draw(c);
			for (Animation a : pending) {
				a.setStartTime(Animation.START_ON_FIRST_FRAME);
			}
			c.restore();
		}
		if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
			toast = ShadowToast.getLatestToast();
			System.out.println("example: toast " + ShadowToast.getTextOfLatestToast());
		}
		File f = new File(OUT, String.format("%02d-%s.png", shots++, name));
		FileOutputStream out = new FileOutputStream(f);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("example: screen " + f);
	}
}
