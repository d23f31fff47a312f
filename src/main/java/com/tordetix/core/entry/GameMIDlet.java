/*
 * Base class of each game. The constructor records the instance in inst. startApp builds GameMain,
 * sets running and launches a thread named "game" that runs the two subclass hooks in order and
 * then enters GameMain's loop, so both hooks run off the UI thread. exit does the opposite: it
 * clears the shared state and asks the activity to finish. The static log keeps a short rolling
 * buffer of debug lines, and getAppProperty reads manifest meta-data.
 */
package com.tordetix.core.entry;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tordetix.android.GameActivity;
import com.tordetix.core.io.UASegment;
import com.tordetix.core.map.GameMap;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.mapview.MiniMap;
import com.tordetix.core.script.VMExcutor;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.sprite.WayPointInfo;
import com.tordetix.core.world.GameWorld;
import java.util.Vector;

/**
 * The game's MIDlet: the GameEntry GameMain drives. startApp makes GameMain and starts the game
 * thread, which runs gameThreadStartBefore, gameThreadStartAfter and then the game loop.
 * Application properties are the manifest's application meta-data.
 */
public abstract class GameMIDlet implements GameEntry {
	public static GameMIDlet inst;
	public static boolean running;
	/** The game thread last started. */
	public static Thread loop;
	/** Debug log lines, the newest last (at most LOG_LINES). */
	public static Vector log = new Vector();
	public static final int LOG_LINES = 20;

	public GameMIDlet() {
		inst = this;
	}

	public void startApp() {
		new GameMain(this);
		// running is true before the thread starts; GameActivity.onDestroy and exit set it to
		// false.
		running = true;
		loop = new Thread(new Runnable() {
			public void run() {
				gameThreadStartBefore();
				gameThreadStartAfter();
				GameMain.inst.run();
			}
		}, "game");
		// loop keeps the newest thread, which GameActivity.onDestroy joins.
		loop.start();
	}

	/**
	 * The game loop has ended: as reset 0, the engine's state goes, the resource tables are saved
	 * and the connection is closed (GameMain.clear), so a new start in this process begins anew;
	 * then the activity closes.
	 */
	public static void exit() {
		running = false;
		GameMain.resetType = 0;
		GameMain.clear();
		final GameActivity a = GameActivity.DEFAULT_ACTIVITY;
		if (a != null) {
			// finish is posted to the UI thread because the caller may be another thread; the
			// isFinishing check skips it when the activity is already closing.
			a.runOnUiThread(new Runnable() {
				public void run() {
					if (!a.isFinishing())
						a.finish();
				}
			});
		}
	}

	public static void addLog(String msg) {
		// Locks the vector itself, so readers that lock it see a whole list. The 21st entry drops
		// the oldest, keeping 20.
		synchronized (log) {
			log.addElement(msg);
			if (log.size() > LOG_LINES)
				log.removeElementAt(0);
		}
	}

	public String getAppProperty(String key) {
		try {
			GameActivity a = GameActivity.DEFAULT_ACTIVITY;
			// Without GET_META_DATA, metaData would be null. A missing key or no meta-data gives
			// null, and any value type goes through String.valueOf, so an integer 5 becomes "5".
			ApplicationInfo info = a.getPackageManager().getApplicationInfo(a.getPackageName(), PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			Object v = meta == null ? null : meta.get(key);
			return v == null ? null : String.valueOf(v);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public WayPointInfo createWayPointInfo() {
		return new WayPointInfo();
	}

	public abstract GameWorld getWorld();
	public abstract GameSprite getRole();
	public abstract GameView createGameView(GameMap map);
	public abstract MiniMap createMiniMap();
	public abstract VMExcutor createVMExcutor(Object callObject);
	public abstract void gameThreadStartBefore();
	public abstract void gameThreadStartAfter();
	public abstract void segmentHandle(UASegment segment);
}
