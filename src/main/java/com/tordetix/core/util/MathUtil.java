/*
 * Integer helpers for movement and collision: distance, the gap to a blocking tile per direction,
 * facing, box union, hit tests and a shared random source.
 */
package com.tordetix.core.util;

import java.util.Random;

/**
 * Integer geometry and random helpers. Rectangles are {x, y, w, h}, right and bottom edges
 * exclusive.
 */
public class MathUtil {
	private static Random rnd = new Random();

	/** Euclidean distance, rounded down. */
	public static int distance(int x1, int y1, int x2, int y2) {
		// long keeps the squares from overflowing int when the points are far apart.
		long dx = x2 - x1;
		long dy = y2 - y1;
		// Truncated: (0,0) to (1,1) gives 1, and (0,0) to (3,4) gives 5.
		return (int)Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * How far the w*h box at (oldX, oldY) can move in direction direct (0 N, 1 NE, 2 E, 3 SE, 4 S,
	 * 5 SW, 6 W, 7 NW; MapData.collisionMap) before it touches the tile (tx, ty, tw, th). A diagonal
	 * move touches only once both axes overlap, so it takes the larger of the two gaps.
	 */
	public static int calculateDistance(int tx, int ty, int tw, int th, int oldX, int oldY, int w, int h, int direct) {
		// Each value is the free space between box and tile on that side; a negative value means
		// they already overlap.
		int up = oldY - (ty + th);
		int down = ty - (oldY + h);
		int left = oldX - (tx + tw);
		int right = tx - (oldX + w);
		int result;
		switch(direct) {
			case 0: result = up; break;
			case 1: result = Math.max(up, right); break;
			case 2: result = right; break;
			case 3: result = Math.max(down, right); break;
			case 4: result = down; break;
			case 5: result = Math.max(down, left); break;
			case 6: result = left; break;
			case 7: result = Math.max(up, left); break;
			default: result = 0; break;
		}
		// Example: a box at x 0 with w 10 moving east (2) toward a tile at tx 25 gives right 15.
		// An overlap is clamped to 0.
		return result < 0 ? 0 : result;
	}

	/**
	 * Direction from (x1, y1) toward (x2, y2) in Const's numbering (0 down, 1 right, 2 left, 3 up).
	 * A sprite with four directions takes the longer axis; otherwise it only faces left or right.
	 */
	public static int calulateDir(int x1, int y1, int x2, int y2, boolean dir4) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		// Ties go horizontal: (0,0) to (5,5) faces right even with four directions, and identical
		// points also face right.
		if(dir4 && Math.abs(dy) > Math.abs(dx)) {
			return dy > 0 ? Const.DIR_DOWN : Const.DIR_UP;
		}
		return dx < 0 ? Const.DIR_LEFT : Const.DIR_RIGHT;
	}

	/** Random int from min to max, both included. */
	public static int getNextRnd(int min, int max) {
		if(max <= min) {
			return min;
		}
		return min + rnd.nextInt(max - min + 1);
	}

	/** Grows target to the union of target and box. */
	public static void mergeBox(int[] target, int[] box) {
		// Example: {0,0,10,10} merged with {5,5,10,10} becomes {0,0,15,15}.
		int x = Math.min(target[0], box[0]);
		int y = Math.min(target[1], box[1]);
		int r = Math.max(target[0] + target[2], box[0] + box[2]);
		int b = Math.max(target[1] + target[3], box[1] + box[3]);
		target[0] = x;
		target[1] = y;
		target[2] = r - x;
		target[3] = b - y;
	}

	/**
	 * The point comes first here, but the rectangle comes first in the overload below.
	 */
	public static boolean rectIn(int x, int y, int[] rect) {
		return rectIn(rect[0], rect[1], rect[2], rect[3], x, y);
	}

	public static boolean rectIn(int rx, int ry, int rw, int rh, int x, int y) {
		return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
	}

	public static boolean rectIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Strict comparisons: rectangles that only share an edge do not intersect.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static boolean rectIntersect(int[] a, int[] b) {
		return rectIntersect(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
	}
}
