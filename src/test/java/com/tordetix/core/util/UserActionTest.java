/*
 * Drives UserAction's static key and touch state directly, with cycle() flushing the key cache and
 * clearing every even-numbered bit of keyFlagCache.
 */
package com.tordetix.core.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class UserActionTest {
	/** One game cycle as GameMain.cycle starts it. */
	private static void cycle() {
		UserAction.flushKeyCache();
		UserAction.keyFlagCache &= 0xaaaaaaaaaaaaaaaaL;
	}

	@Test
	public void touchFlagPacksYAboveX() {
		UserAction.clearTouchStates();
		assertTrue(UserAction.pointReleaseFlag >> 31 != 0);
		UserAction.pointerPressed(100, 200);
		int data = UserAction.pointPressedFlag & 0x3fffffff;
		// 200<<15 | 100 = 6553600 + 100 = 6553700, with no flag bits set above bit 29.
		assertEquals(6553700, UserAction.pointPressedFlag);
		assertEquals(100, data & 32767);
		assertEquals(200, data >>> 15);
	}

	@Test
	public void tapBetweenCyclesIsSeenForOneCycle() {
		UserAction.clearKeyStates();
		UserAction.keyPressed(-1);
		UserAction.keyReleased(-1);
		// A press and release that both happen before a cycle still show key 0 for that cycle, and
		// it is gone after the next one.
		cycle();
		assertTrue(UserAction.isKeyPressed(0, false));
		assertFalse(UserAction.isKeyPressed(1, false));
		cycle();
		assertFalse(UserAction.isAnyKeyPressed());
	}

	@Test
	public void heldKeyStaysUntilReleasedOrConsumed() {
		UserAction.clearKeyStates();
		UserAction.keyPressed('5');
		cycle();
		cycle();
		assertTrue(UserAction.isKeyPressed(16, true));
		assertFalse(UserAction.isKeyPressed(16, false));
		UserAction.keyPressed(-5);
		cycle();
		// The release comes after one cycle, and the key is not reported once the following cycle
		// has run.
		UserAction.keyReleased(-5);
		cycle();
		assertFalse(UserAction.isKeyPressed(4, false));
	}
}
