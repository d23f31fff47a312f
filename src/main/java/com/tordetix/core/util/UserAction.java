package com.tordetix.core.util;

import java.util.Vector;

/**
 * Key and touch input, handed from the UI thread to the game thread.
 *
 * Keys: keyMapping turns a J2ME key code (sign dropped) into a game key: 0 up, 1 down, 2 left,
 * 3 right, 4 fire, 9 left soft, 10 right soft, 11..20 '0'..'9', 21 '#', 22 '*'. Presses and
 * releases are queued and applied by flushKeyCache at the start of a cycle. keyFlagCache holds
 * two bits per game key k: bit 2k+1 is "down" (what isKeyPressed reads), bit 2k "pressed since the
 * last flush" (the game cycle clears these right after the flush). A key let go before the game
 * saw it stays down for one cycle; keyChecker marks such keys (bit k) until the next flush
 * releases them.
 *
 * Touch: each flag is Integer.MIN_VALUE when nothing is pending, else (y << 15) | x of the last
 * point (x and y 0..32767); the "1" flags are for a second finger.
 */
public class UserAction {
	public static long keyFlagCache;
	public static int keyChecker;
	public static volatile int pointPressedFlag = Integer.MIN_VALUE;
	public static volatile int pointPressedFlag1 = Integer.MIN_VALUE;
	public static volatile int pointDraggedFlag = Integer.MIN_VALUE;
	public static volatile int pointDraggedFlag1 = Integer.MIN_VALUE;
	public static volatile int pointReleaseFlag = Integer.MIN_VALUE;
	public static volatile int pointReleaseFlag1 = Integer.MIN_VALUE;

	private static Vector keyEvents = new Vector();	// int[] {gameKey, 1 press / 0 release}

	public static void keyPressed(int keyCode) {
		queueKey(keyMapping(Math.abs(keyCode)), 1);
	}

	public static void keyReleased(int keyCode) {
		queueKey(keyMapping(Math.abs(keyCode)), 0);
	}

	private static void queueKey(int key, int down) {
		if(key >= 0) {
			keyEvents.addElement(new int[] {key, down});
		}
	}

	/** Game key of an absolute J2ME key code, or -1. */
	public static int keyMapping(int keyCode) {
		if(keyCode >= '0' && keyCode <= '9') {
			return 11 + keyCode - '0';
		}
		switch(keyCode) {
			case 1: return 0;
			case 2: return 1;
			case 3: return 2;
			case 4: return 3;
			case 5: return 4;
			case 6: return 9;
			case 7: return 10;
			case '#': return 21;
			case '*': return 22;
		}
		return -1;
	}

	/** A press and release of the game key, seen by the next cycle. */
	public static void sendKeyPressed(int key) {
		queueKey(key, 1);
		queueKey(key, 0);
	}

	/** Whether the game key is down; clear consumes it until it is pressed again. */
	public static boolean isKeyPressed(int key, boolean clear) {
		long bit = 1L << (2 * key + 1);
		boolean pressed = (keyFlagCache & bit) != 0;
		if(pressed && clear) {
			keyFlagCache &= ~bit;
		}
		return pressed;
	}

	public static boolean isAnyKeyPressed() {
		return (keyFlagCache & 0xaaaaaaaaaaaaaaaaL) != 0;
	}

	public static void clearKeyStates() {
		keyFlagCache = 0;
		keyChecker = 0;
	}

	public static void clearTouchStates() {
		pointPressedFlag = Integer.MIN_VALUE;
		pointPressedFlag1 = Integer.MIN_VALUE;
		pointDraggedFlag = Integer.MIN_VALUE;
		pointDraggedFlag1 = Integer.MIN_VALUE;
		pointReleaseFlag = Integer.MIN_VALUE;
		pointReleaseFlag1 = Integer.MIN_VALUE;
	}

	/** Game thread, start of a cycle: releases last cycle's taps, then applies queued keys. */
	public static void flushKeyCache() {
		for(int k = 0; keyChecker != 0; k++) {
			if((keyChecker & (1 << k)) != 0) {
				keyFlagCache &= ~(3L << (2 * k));
				keyChecker &= ~(1 << k);
			}
		}
		Object[] events;
		synchronized(keyEvents) {
			events = new Object[keyEvents.size()];
			keyEvents.copyInto(events);
			keyEvents.removeAllElements();
		}
		for(int i = 0; i < events.length; i++) {
			int k = ((int[])events[i])[0];
			if(((int[])events[i])[1] == 1) {
				keyFlagCache |= 3L << (2 * k);
				keyChecker &= ~(1 << k);
			} else if((keyFlagCache & (1L << (2 * k))) != 0) {
				keyChecker |= 1 << k;
			} else {
				keyFlagCache &= ~(3L << (2 * k));
			}
		}
	}

	private static int pack(int x, int y) {
		return (Math.max(0, Math.min(y, 32767)) << 15) | Math.max(0, Math.min(x, 32767));
	}

	public static void pointerPressed(int x, int y) {
		pointPressedFlag = pack(x, y);
	}

	public static void pointerPressed1(int x, int y) {
		pointPressedFlag1 = pack(x, y);
	}

	public static void pointerDragged(int x, int y) {
		pointDraggedFlag = pack(x, y);
	}

	public static void pointerDragged1(int x, int y) {
		pointDraggedFlag1 = pack(x, y);
	}

	public static void pointerReleased(int x, int y) {
		pointReleaseFlag = pack(x, y);
	}

	public static void pointerReleased1(int x, int y) {
		pointReleaseFlag1 = pack(x, y);
	}
}
