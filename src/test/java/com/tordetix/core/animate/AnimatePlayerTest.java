/*
 * Drives AnimatePlayer over a body set built in memory. The set has one equipped sprite on hook 7,
 * and that sprite records the x it is drawn at. From the recorded x values and the end callbacks,
 * the tests check tick-to-frame timing, mirroring about the anchor, the once, hold and always play
 * types, and how an action plus a direction picks a stored animate.
 */
package com.tordetix.core.animate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordetix.core.image.HeadExtension;
import com.tordetix.core.image.PipAnimateSet;
import com.tordetix.core.sprite.Sprite;
import com.tordetix.core.util.Const;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class AnimatePlayerTest {
	private Vector drawnAt = new Vector();
	private int ends;

	/** Three stored directions; frame f holds only hook 7 at (f + 1, 0); every animate shows frame 0 for 2 ticks, then frame 1 for 1. */
	static byte[] set() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		// The leading 3 is what getAnimateLength reports, and each action spans that many animate
		// indices.
		out.writeByte(3);
		out.writeByte(0);
		out.writeByte(1);
		out.writeShort(7);
		out.writeShort(2);
		for (int f = 0; f < 2; f++) {
			out.writeByte(1);
			out.writeByte(1);
			out.writeByte(0);
			out.writeShort(f + 1);
			out.writeShort(0);
		}
		// Six animates, which is two actions of three stored directions each.
		out.writeShort(6);
		for (int a = 0; a < 6; a++) {
			// The box as x, y, width, height. When mirrored, x becomes -(x + width) = -(-6 + 10) =
			// -4, which the first test asserts.
			out.writeShort(-6); out.writeShort(-10); out.writeShort(10); out.writeShort(10);
			out.writeByte(2);
			out.writeShort(0); out.writeByte(2);
			out.writeShort(1); out.writeByte(1);
		}
		// One extension named HEAD with five shorts. The first test expects its headY to read 3,
		// the third of them.
		out.writeByte(1);
		out.writeUTF("HEAD");
		for (int i = 1; i <= 5; i++)
			out.writeShort(i);
		return bos.toByteArray();
	}

	private AnimatePlayer player() throws IOException {
		// Each test builds a fresh player, but drawnAt is shared, so every draw in a test appends
		// to the same list.
		AnimatePlayer ap = new AnimatePlayer("body", PipAnimateSet.loadBodyFile("1.ak", set()));
		// The rider on hook 7 draws at the anchor x plus the hook's x, so frame 0 shows up as
		// anchor + 1 and frame 1 as anchor + 2.
		ap.getEquipments().equip("rider", 7, new Sprite() {
			public void drawSprite(Graphics g, int x, int y, boolean flag) {
				drawnAt.addElement(new Integer(x));
			}

			public int[] getAnimateBox(int[] box) {
				return box;
			}
		});
		return ap;
	}

	/**
	 * Every animate set in these tests uses callback index 9. ends counts how many players
	 * reported an end.
	 */
	private IAnimateCallback counter = new IAnimateCallback() {
		public void animatePlayEnd(AnimatePlayer player, int callBackIndex, Object data) {
			assertEquals(9, callBackIndex);
			ends++;
		}
	};

	@Test
	public void ticksPickFramesAndMirrorFlipsAroundTheAnchor() throws IOException {
		AnimatePlayer ap = player();
		// The length is the set's leading 3, not the six animates stored.
		assertEquals(3, ap.getAnimateLength());
		assertEquals(2, ap.getAnimate().getAnimateFrameCount(0));
		assertEquals(3, ((HeadExtension) ap.getAnimate().getExtension("HEAD")).headY);
		// Ticks 0 and 1 show frame 0 (100 + 1) and tick 2 shows frame 1 (100 + 2). The third cycle
		// wraps back to tick 0, because the default play type loops.
		for (int i = 0; i < 3; i++) {
			ap.draw(null, 100, 0);
			ap.cycle();
		}
		// Mirrored, frame 0's hook at +1 lands at 100 - 1 = 99.
		ap.setMirror(true);
		ap.draw(null, 100, 0);
		assertEquals("[101, 101, 102, 99]", drawnAt.toString());
		assertEquals(-4, ap.getAnimateBox(null, 0)[0]);
	}

	@Test
	public void onceEndsOnceHoldKeepsTheLastTickAlwaysLoops() throws IOException {
		AnimatePlayer once = player();
		once.setAnimate(0, Const.ANIMATE_PLAY_TYPE_ONCE, 9, counter, null);
		// With a filter tick of 2 the player advances once every two cycles, so four cycles reach
		// tick 2.
		once.setFilterTick(2);
		for (int i = 0; i < 4; i++)
			once.cycle();
		assertEquals(2, once.frame);
		assertFalse(once.isEnd());
		// Ten cycles give five advances, which runs past the three-tick animate, so the once
		// player ends and fires the callback exactly once.
		for (int i = 0; i < 6; i++)
			once.cycle();
		assertTrue(once.isEnd());
		assertEquals(1, ends);
		// An ended once player draws nothing, which leaves drawnAt empty.
		once.draw(null, 0, 0);
		assertEquals(0, drawnAt.size());

		AnimatePlayer hold = player();
		hold.setAnimate(0, Const.ANIMATE_PLAY_TYPE_HOLD, 9, counter, null);
		// Five cycles also pass the end, but hold keeps the last tick, frame 1, so drawing at 0
		// records 2. It still reports its end, which brings ends to 2.
		for (int i = 0; i < 5; i++)
			hold.cycle();
		hold.draw(null, 0, 0);
		assertEquals("[2]", drawnAt.toString());
		assertEquals(2, ends);

		AnimatePlayer always = player();
		// Three cycles of a looping player wrap back to tick 0, and it never ends.
		for (int i = 0; i < 3; i++)
			always.cycle();
		assertEquals(0, always.frame);
		assertFalse(always.isEnd());
	}

	@Test
	public void actionsUseStoredDirectionsAndLeftMirrorsRight() throws IOException {
		AnimatePlayer ap = player();
		// Action 1 covers animates 3 to 5. Left reuses animate 4 mirrored.
		ap.setAction(1, Const.DIR_LEFT);
		assertEquals(4, ap.getAnimateIndex());
		assertTrue(ap.isMirror());
		ap.cycle();
		// Right maps to the same animate 4 without the mirror. Because the index does not change,
		// the tick advanced by the cycle is kept.
		ap.setAction(1, Const.DIR_RIGHT);
		assertEquals(1, ap.frame);
		assertFalse(ap.isMirror());
		// Up is a different stored animate, 5, so the tick resets to 0.
		ap.setAction(1, Const.DIR_UP);
		assertEquals(5, ap.getAnimateIndex());
		assertEquals(0, ap.frame);
	}
}
