package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.tendcloud.tenddata.LYPlatformAnalytics;
import com.tordetix.core.entry.GameMIDlet;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
 * stubs/content), launches XuanyuanActivity and, as the Host, runs the game, follows the
 * activities it starts (LoginActivity) and writes screenshots to target/start/.
 * Steps (Host's), separated by ';' or new lines, each followed by 500 ms and a screenshot
 * NN-word.png, and: shot NAME | server stop | server start (the game server stand-in goes away /
 * comes back) | restart (the app's activities finish and XuanyuanActivity starts again in the
 * same process)
 * Without steps the game runs start.seconds (10) and one screenshot is taken. -Dstart.gl=1 runs the
 * game in GL mode (Canvas.openglMode) through the renderer stand-in.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Start extends Host {
	private File out = new File("target/start");
	/**
	 * Replaced by each "server start" step; the finally block stops whichever instance is current
	 * at the end.
	 */
	private GameServer server;

	/** Hook: the game server stand-in. */
	protected GameServer startGameServer() throws Exception {
		// Called at start and again for every "server start" step, so a subclass overriding it
		// changes both.
		return new GameServer(18090, new File("stubs/content"));
	}

	@Test
	public void start() throws Exception {
		// Created first because the login API keeps its accounts.txt inside this directory, and
		// the screenshots land here too.
		out.mkdirs();
		LoginApiServer api = LoginApiServer.start(18080, new File(out, "accounts.txt"));
		server = startGameServer();
		try {
			// Set before the activity is built and the game starts, so the game runs in the chosen
			// mode from the beginning.
			javax.microedition.lcdui.Canvas.openglMode = "1".equals(System.getProperty("start.gl"));
			// the device's SIM has a phone number (the platform UI's alert shows it)
			shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5550100");
			wifi();
			// setup() takes the activity through create, start and resume; its controller goes
			// onto the Host's stack, which restart later walks.
			stack.add(Robolectric.buildActivity(XuanyuanActivity.class).setup());
			run(3000);
			shot("00-start");
			int n = 1;
			for (String step : steps("start.input")) {
				System.out.println("start: " + step);
				step(step);
				run(500);
				// Each file is numbered after the previous one and named by the step's first word:
				// a first step "server stop" gives 01-server.png, and a step beginning with a
				// non-word character gives an empty word.
				shot(String.format("%02d-%s", n++, step.split("\\W")[0]));
			}
			// n still being 1 means no step ran, so the game runs start.seconds seconds instead
			// (10 by default; a non-numeric value makes parseInt throw) before one end screenshot.
			if (n == 1) {
				run(1000 * Integer.parseInt(System.getProperty("start.seconds", "10")));
				shot("01-end");
			}
		} finally {
			System.out.println("start: analytics " + LYPlatformAnalytics.CALLS);
			GameMIDlet.running = false;
			api.stop();
			server.stop();
		}
	}

	protected boolean step(String step) throws Exception {
		// Everything after the first space, trimmed, or an empty string when there is no space:
		// "shot menu" gives "menu".
		String arg = step.indexOf(' ') < 0 ? "" : step.substring(step.indexOf(' ') + 1).trim();
		if (step.startsWith("server ")) {
			// Any argument other than "stop" starts a new server into the field; the one held
			// before is not stopped here.
			if (arg.equals("stop"))
				server.stop();
			else
				server = startGameServer();
		} else if (step.equals("restart")) {
			// the user leaves the app (its activities finish) and opens it again in the same process
			for (int i = stack.size() - 1; i >= 0; i--) {
				// Works from the top of the stack down: each activity is finished, driven through
				// stop and destroy, and removed. A fresh XuanyuanActivity is set up only after
				// that.
				stack.get(i).get().finish();
				(i == stack.size() - 1 ? stack.get(i).pause() : stack.get(i)).stop().destroy();
				stack.remove(i);
			}
			stack.add(Robolectric.buildActivity(XuanyuanActivity.class).setup());
		} else if (step.startsWith("shot ")) {
			shot(arg);
		} else {
			// Steps not handled here go to Host, and its result is returned as is.
			return super.step(step);
		}
		return true;
	}

	/** All shown windows into target/start/name.png. */
	private void shot(String name) throws Exception {
		// Host writes the file; this wrapper only adds the target/start directory and the .png
		// suffix, and prints the path.
		shot(new File(out, name + ".png"));
		System.out.println("start: screenshot target/start/" + name + ".png");
	}
}
