package standin;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.tendcloud.tenddata.LYPlatformAnalytics;
import com.torsaria.base.TorsariaConnect;
import com.torsaria.login.ChangeUserListener;
import com.torsaria.login.LoginResultListener;

import java.io.File;

import launcher.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The login SDK's example, run on this machine with Robolectric as the device (launcher.Host):
 * an integrating app (HostActivity) starts the SDK against the login API
 * stand-in (started here on 127.0.0.1:18080, the manifest's LOGIN_API_HOST),
 * logs in and shows the float window when it comes back. The input in
 * -Dexample.input (Host's steps split by ';' or lines, or @file) is replayed,
 * and after each step every screen (all windows: activity, dialogs, popups,
 * float window) is saved as target/example/NN-step.png (toasts are printed).
 * Not a test: run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class SdkExample extends Host {
	/**
	 * Relative to the working directory; run creates it before the server starts, because the
	 * server keeps its account file here.
	 */
	static final File OUT = new File("target/example");
	/**
	 * shot uses it and then increments it, so start is always 00 and each step's screen follows in
	 * order.
	 */
	int shots;
	Toast toast;

	/**
	 * The integrating app: initialises the SDK first, as the SDK asks, then hides the float window
	 * while away and shows it again on return.
	 */
	public static class HostActivity extends Activity {
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Runs during setup, ahead of onResume and of run's own getInstance(app).
			TorsariaConnect.getInstance("example", "demo", this);
		}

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
		tick = 50;
		LoginApiServer api = LoginApiServer.start(18080, new File(OUT, "accounts.txt"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		wifi();
		// setup takes the activity through create, start and resume, so the float window is
		// already open when the activity goes on the stack.
		stack.add(Robolectric.buildActivity(HostActivity.class).setup());
		Activity app = stack.get(0).get();
		TorsariaConnect connect = TorsariaConnect.getInstance(app);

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
		run(3000);
		shot("start");
		for (String step : steps("example.input")) {
			// Stopping here keeps a misread input from producing more screens.
			if (!step(step)) {
				throw new IllegalArgumentException("unknown step: " + step);
			}
			if (!step.startsWith("wait ")) {
				run(2500);
			}
			// Each run of characters other than ASCII letters and digits becomes one underscore,
			// so "tap 120,300" is saved as tap_120_300.
			shot(step.replaceAll("[^A-Za-z0-9]+", "_"));
		}
		api.stop();
		System.out.println("example: analytics " + LYPlatformAnalytics.CALLS);
	}

	void shot(String name) throws Exception {
		// The same toast can stay latest over several shots; comparing by identity prints it once,
		// and a toast replaced between two shots is never printed.
		if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
			toast = ShadowToast.getLatestToast();
			System.out.println("example: toast " + ShadowToast.getTextOfLatestToast());
		}
		// %02d pads to two digits, so the fourth screen is 03-<name>.png; from 100 on, the number
		// just grows longer.
		File f = new File(OUT, String.format("%02d-%s.png", shots++, name));
		shot(f);
		System.out.println("example: screen " + f);
	}
}
