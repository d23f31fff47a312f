/*
 * Keeps the standalone animation players in one static table keyed by player key. It advances them
 * each cycle and draws them across the full view. Both loops walk a clone of the table, so players
 * added or removed meanwhile do not disturb the enumeration. cycle drops players that finished a
 * play-once animation, so drawAnimate only draws the ones still kept.
 */
package com.tordetix.core.sprite;

import com.tordetix.core.animate.AnimatePlayer;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.util.Const;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Animation players that belong to no sprite (GameSpriteVM.playStandalone). They are drawn over
 * the whole screen, after the script UI, at their offset in screen coordinates. A player that
 * ended a play-once animation is dropped.
 */
public class GameSeparateAnimate {
	/** Integer(AnimatePlayer.getKey()) -> AnimatePlayer */
	public static Hashtable animates = new Hashtable();

	public static void cycle() {
		Enumeration keys = snapshot(true);
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			AnimatePlayer ap = (AnimatePlayer) animates.get(key);
			// The null check skips keys that left the live table after the copy was taken.
			if (ap != null) {
				ap.cycle();
				if (ap.isEnd() && ap.getPlayType() == Const.ANIMATE_PLAY_TYPE_ONCE) {
					// Removal acts on the live table; the loop keeps walking the copy.
					animates.remove(key);
				}
			}
		}
	}

	public static void drawAnimate(Graphics g) {
		// over the whole view, whatever clip the script UI left
		g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
		Enumeration players = snapshot(false);
		while (players.hasMoreElements()) {
			((AnimatePlayer) players.nextElement()).draw(g, 0, 0);
		}
	}

	/** A copy of the keys or players, so the table may change while it is walked. */
	private static Enumeration snapshot(boolean keys) {
		// clone copies the table, not the players, so cycle and draw act on the live players.
		Hashtable copy = (Hashtable) animates.clone();
		return keys ? copy.keys() : copy.elements();
	}
}
