/*
 * Moves a GameSprite along a queue of points, one cycle per call. Each cycle either counts down a
 * pending stop or steps toward the head point through stepTo. When the head point is reached, it
 * is removed, its VM callback fires and its stop starts. Points are only appended at the back and
 * taken from the front.
 */
package com.tordetix.core.sprite;

import com.tordetix.core.script.VM;
import com.tordetix.core.util.Const;
import com.tordetix.core.util.MathUtil;

import java.util.Vector;

/**
 * Path follower: the points a sprite walks through in order, in straight lines, at speed pixels
 * per cycle (speed 0 or less jumps straight onto each point).
 * <p>
 * Each point is int[]{x, y, pendingTicks, callbackData, callbackFunction}. A point added as a
 * pending stop holds the sprite there for pendingTicks cycles (pending is true meanwhile and the
 * sprite shows its pending-stop animation). A point whose callback function is not
 * Const.NO_CALL_BACK calls that function of the sprite VM with {sprite handle, callbackData}
 * when it is reached.
 * </p>
 */
public class WayPointInfo {
	/** True while points are left: the owner keeps moving. */
	public boolean needHandle;
	/** Const.WAY_POINT_STATUS_IDLE, DOING while points are left, DONE when the last was reached. */
	public int status = Const.WAY_POINT_STATUS_IDLE;
	/** True while the sprite stands at a pending stop. */
	public boolean pending;
	protected Vector points = new Vector();
	protected int speed;
	/**
	 * Cycles still to wait at the current stop; while this is above zero, cycle only counts down
	 * and never moves the sprite.
	 */
	private int pendingLeft;

	public WayPointInfo() {
	}

	public void addWayPoint(int x, int y, boolean pendingStop, int pendingTicks, int callbackData, int speed, int callback) {
		// Ticks are kept only for pending stops, so a point added with pendingStop false never
		// holds the sprite, whatever pendingTicks is.
		points.addElement(new int[] {x, y, pendingStop ? pendingTicks : 0, callbackData, callback});
		this.speed = speed;
		needHandle = true;
		status = Const.WAY_POINT_STATUS_DOING;
	}

	public void updateSpeed(int speed) {
		this.speed = speed;
	}

	public void clear() {
		points.removeAllElements();
		pendingLeft = 0;
		pending = false;
		needHandle = false;
		status = Const.WAY_POINT_STATUS_IDLE;
	}

	/**
	 * One cycle of walking for sprite. Returns false when there was nothing to do (no point left
	 * and no pending stop).
	 */
	public boolean cycle(GameSprite sprite) {
		// For example, pendingTicks 3 gives three more cycles of waiting, and the third one ends
		// the stop and clears pending.
		if (pendingLeft > 0) {
			if (--pendingLeft == 0) {
				pending = false;
				sprite.processAction(sprite.getDir(), false, true);
			}
			return true;
		}
		if (points.size() == 0) {
			return false;
		}
		int[] p = (int[]) points.elementAt(0);
		if (!stepTo(sprite, p[0], p[1], speed)) {
			return true;
		}
		// The point is removed before its callback runs, so points the callback adds keep the
		// status below from turning DONE.
		points.removeElementAt(0);
		if (p[4] != Const.NO_CALL_BACK && sprite.vm != null) {
			sprite.vm.callback(p[4], new int[] {VM.makeTempObject(sprite), p[3]});
		}
		if (points.size() == 0) {
			needHandle = false;
			status = Const.WAY_POINT_STATUS_DONE;
		}
		// The stop is checked after the DONE step, so the last point can be DONE and still pending
		// for its ticks.
		if (p[2] > 0) {
			pendingLeft = p[2];
			pending = true;
			sprite.processAction(sprite.getDir(), false, true);
			sprite.sendCommand(Const.GAME_COMMAND_SPRITE_PENDING_STOP, new Integer(p[2]));
		} else if (points.size() == 0) {
			sprite.processAction(sprite.getDir(), false, false);
		}
		return true;
	}

	/**
	 * Moves sprite one step of speed pixels toward (px, py), facing that way, and returns true
	 * once it stands on the point.
	 */
	static boolean stepTo(GameSprite sprite, int px, int py, int speed) {
		int x = sprite.getX();
		int y = sprite.getY();
		int dist = MathUtil.distance(x, y, px, py);
		// Example: from (0, 0) to (30, 40) at speed 10, dist is 50, so the sprite moves to (6, 8).
		// Once dist is 10 or less, it is placed exactly on the point.
		if (speed > 0 && dist > speed) {
			int dir = MathUtil.calulateDir(x, y, px, py, sprite.dir4);
			sprite.setPosition(x + (px - x) * speed / dist, y + (py - y) * speed / dist);
			sprite.processAction(dir, true, false);
			return false;
		}
		// This snap makes no processAction call, so the facing stays as it was.
		sprite.setPosition(px, py);
		return true;
	}
}
